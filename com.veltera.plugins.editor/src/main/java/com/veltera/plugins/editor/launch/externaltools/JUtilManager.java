/*
 * Holds the JUTIL settings as plain fields with getters and setters. setAttributes copies every
 * field into a launch configuration under the attribute keys declared by
 * JUtilLaunchConfigurationDelegate, which reads them back to build the command line. The tool type
 * is saved by constant name and parsed back with valueOf. stop lets the superclass stop first and
 * then restores each field to its starting value, so values from one run do not carry into the
 * next.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Keeps the JUTIL settings between the dialog and a launch. setAttributes writes them to the
 * configuration, and stop clears them.
 */
public class JUtilManager extends ExternalToolManager {

  /**
   * Constant names are saved in configurations and parsed back by name, so renaming a constant
   * makes previously saved configurations fail to parse.
   */
  public enum Type {
    CHECK,
    CONVERT,
    GEN,
    GENSESSIONFILE,
    GETIMG,
    INFO,
    LOAD,
    LOADR2,
    LOADTEXT,
    MAKE,
    MAKEIMG,
    REBUILD,
    SHRINK,
    UNLOAD,
    UNLOADTEXT;

    /**
     * Gives the command-line option. GENSESSIONFILE maps to two words, "-gen sessionfile".
     */
    @Override
    public String toString() {
      if (this == GENSESSIONFILE) {
        return "-gen sessionfile";
      }
      // Lowercases the constant name, so UNLOADTEXT gives "-unloadtext" and LOADR2 gives
      // "-loadr2".
      return "-" + name().toLowerCase();
    }
  }

  /**
   * The delegate matches these values. 0 adds no flag, 1 adds -r and 2 adds -s.
   */
  public static final int ABORT_WITH_DUPLICATE_RECORD = 0;
  /**
   * The delegate's switch matches only 1 and 2; any other stored value adds no flag, the same as
   * 0.
   */
  public static final int REWRITE_DUPLICATE_RECORD = 1;
  public static final int SKIP_DUPLICATE_RECORD = 2;

  /**
   * Null until setType is called, and setAttributes dereferences it.
   */
  private JUtilManager.Type type;

  /**
   * The delegate adds the -e= option only when the stored value is non-empty.
   */
  private String encryptionKey;
  private String fileName;
  private String sequentialFileName;
  private String efdDictionary;

  /**
   * Read only for INFO, where true adds -x.
   */
  private boolean extendedInfo;
  /**
   * Read only for the three LOAD types, where true adds -n.
   */
  private boolean emptyJIsamFile;
  /**
   * The delegate adds -rs= only when this is above 0, so the default 0 adds nothing.
   */
  private int sequentialFileRecordLength;
  /**
   * Holds one of the three duplicate-handling constants above.
   */
  private int duplicatedRecordHandling;
  /**
   * Must stay equal to the reset value in stop.
   */
  private int keyIndex = 1;

  /**
   * Read only for REBUILD, where true adds -f.
   */
  private boolean deleteDuplicatedRecord;

  /**
   * For MAKEIMG it is passed as an argument. For GEN a non-empty value makes the delegate write a
   * temporary list file instead of passing the file name.
   */
  private String imageString;
  /**
   * Used by CONVERT, and this folder is refreshed in the workspace after a successful run.
   */
  private String outputDirectory;
  /**
   * Used by GEN; after success the "files,image" line is appended to this file.
   */
  private String outputFile;

  public String getEncryptionKey() {
    return encryptionKey;
  }

  public String getFileName() {
    return fileName;
  }

  public String getSequentialFileName() {
    return sequentialFileName;
  }

  public boolean isExtendedInfo() {
    return extendedInfo;
  }

  public boolean isEmptyJIsamFile() {
    return emptyJIsamFile;
  }

  public int getSequentialFileRecordLength() {
    return sequentialFileRecordLength;
  }

  public int getDuplicatedRecordHandling() {
    return duplicatedRecordHandling;
  }

  public int getKeyIndex() {
    return keyIndex;
  }

  public boolean isDeleteDuplicatedRecord() {
    return deleteDuplicatedRecord;
  }

  public String getImageString() {
    return imageString;
  }

  public String getOutputDirectory() {
    return outputDirectory;
  }

  public void setEncryptionKey(String encryptionKey) {
    this.encryptionKey = encryptionKey;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setSequentialFileName(String sequentialFileName) {
    this.sequentialFileName = sequentialFileName;
  }

  public void setExtendedInfo(boolean extendedInfo) {
    this.extendedInfo = extendedInfo;
  }

  public void setEmptyJIsamFile(boolean emptyJIsamFile) {
    this.emptyJIsamFile = emptyJIsamFile;
  }

  public void setSequentialFileRecordLength(int sequentialFileRecordLength) {
    this.sequentialFileRecordLength = sequentialFileRecordLength;
  }

  public void setDuplicatedRecordHandling(int duplicatedRecordHandling) {
    this.duplicatedRecordHandling = duplicatedRecordHandling;
  }

  public void setKeyIndex(int keyIndex) {
    this.keyIndex = keyIndex;
  }

  public void setDeleteDuplicatedRecord(boolean deleteDuplicatedRecord) {
    this.deleteDuplicatedRecord = deleteDuplicatedRecord;
  }

  public void setImageString(String imageString) {
    this.imageString = imageString;
  }

  public String getEfdDictionary() {
    return efdDictionary;
  }

  public void setEfdDictionary(String efdDictionary) {
    this.efdDictionary = efdDictionary;
  }

  public void setOutputDirectory(String outputDirectory) {
    this.outputDirectory = outputDirectory;
  }

  public String getOutputFile() {
    return outputFile;
  }

  public void setOutputFile(String outputFile) {
    this.outputFile = outputFile;
  }

  public void setType(JUtilManager.Type type) {
    this.type = type;
  }

  public JUtilManager.Type getType() {
    return type;
  }

  @Override
  public String getAlreadyStartedMessage() {
    return IsresourceBundle.getString("jutil_already_started_msg");
  }

  @Override
  public String getId() {
    // Returns the delegate's ID constant, so the manager and the delegate use the same
    // configuration type identifier.
    return JUtilLaunchConfigurationDelegate.ID;
  }

  @Override
  public String getLabel() {
    return IsresourceBundle.getString("jutil_lbl");
  }

  @Override
  protected void setAttributes(ILaunchConfigurationWorkingCopy conf) {

    // type must be set before saving, since name() is called on it.
    conf.setAttribute(JUtilLaunchConfigurationDelegate.TYPE_ATTR, type.name());
    // Every field is written regardless of type; the delegate reads only the attributes its case
    // needs and uses defaults for the rest.
    conf.setAttribute(
        JUtilLaunchConfigurationDelegate.DELETE_DUPLICATED_RECORD_ATTR,
        deleteDuplicatedRecord);
    conf.setAttribute(
        JUtilLaunchConfigurationDelegate.DUPLICATED_RECORD_HANDLING_ATTR,
        duplicatedRecordHandling);
    conf.setAttribute(JUtilLaunchConfigurationDelegate.EMPTY_JISAM_FILE_ATTR, emptyJIsamFile);
    conf.setAttribute(JUtilLaunchConfigurationDelegate.ENCRYPTION_KEY_ATTR, encryptionKey);
    conf.setAttribute(JUtilLaunchConfigurationDelegate.EXTENDED_INFO_ATTR, extendedInfo);
    conf.setAttribute(JUtilLaunchConfigurationDelegate.FILENAME_ATTR, fileName);
    conf.setAttribute(JUtilLaunchConfigurationDelegate.IMAGE_STRING_ATTR, imageString);
    // The delegate passes -k= only when this is above 0, so the default 1 gives "-k=1" for UNLOAD
    // and UNLOADTEXT.
    conf.setAttribute(JUtilLaunchConfigurationDelegate.KEY_INDEX_ATTR, keyIndex);
    conf.setAttribute(JUtilLaunchConfigurationDelegate.OUTPUT_DIRECTORY_ATTR, outputDirectory);
    conf.setAttribute(JUtilLaunchConfigurationDelegate.OUTPUT_FILE_ATTR, outputFile);
    conf.setAttribute(
        JUtilLaunchConfigurationDelegate.SEQUENTIAL_FILE_RECORD_LENGTH_ATTR,
        sequentialFileRecordLength);
    conf.setAttribute(
        JUtilLaunchConfigurationDelegate.SEQUENTIAL_FILENAME_ATTR,
        sequentialFileName);
    // Left unset when null, so REBUILD reads it back as null and omits -efd.
    if (efdDictionary != null) {
      conf.setAttribute(JUtilLaunchConfigurationDelegate.EFD_DICTIONARY_ATTR, efdDictionary);
    }

  }

  /**
   * Resets every field to its initial value so the next launch starts from defaults.
   */
  @Override
  public void stop(boolean reportInfo) {

    // The superclass stop runs before the fields are cleared.
    super.stop(reportInfo);

    type = null;
    encryptionKey = null;
    fileName = null;
    sequentialFileName = null;
    efdDictionary = null;

    extendedInfo = false;
    emptyJIsamFile = false;

    sequentialFileRecordLength = 0;
    duplicatedRecordHandling = ABORT_WITH_DUPLICATE_RECORD;
    // Reset to 1 rather than 0 so it matches the field initializer.
    keyIndex = 1;

    deleteDuplicatedRecord = false;

    imageString = null;
    outputDirectory = null;
    outputFile = null;

  }

}
