/*
 * Launches the JUTIL utility as a separate Java process, choosing its sub-command and arguments
 * from the launch configuration's type attribute. Each type adds its own mix of file names and
 * flags. Some types also record directories the tool writes to. After the process ends, a
 * background thread refreshes those directories in the workspace, and for GEN appends a record to
 * the output file.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class JUtilLaunchConfigurationDelegate
    extends VelteraToolsLaunchConfigurationDelegate {

  public static final String ID =
      "JUtilConfigurationType";

  public static final String ENCRYPTION_KEY_ATTR = "jutil.encryption_key";
  public static final String FILENAME_ATTR = "jutil.filename";
  public static final String SEQUENTIAL_FILENAME_ATTR = "jutil.sequential_filename";
  public static final String EXTENDED_INFO_ATTR = "jutil.extended_info";
  public static final String EMPTY_JISAM_FILE_ATTR = "jutil.empty_jisam_file";
  public static final String TYPE_ATTR = "jutil.type";
  public static final String SEQUENTIAL_FILE_RECORD_LENGTH_ATTR =
      "jutil.sequential_file_record_length";
  public static final String DUPLICATED_RECORD_HANDLING_ATTR =
      "jutil.duplicated_record_handling";
  public static final String KEY_INDEX_ATTR =
      "jutil.key_index";
  public static final String DELETE_DUPLICATED_RECORD_ATTR =
      "jutil.delete_duplicated_record";
  public static final String IMAGE_STRING_ATTR =
      "jutil.image_string";
  public static final String OUTPUT_DIRECTORY_ATTR =
      "jutil.output_directory";
  public static final String OUTPUT_FILE_ATTR =
      "jutil.output_file";
  public static final String EFD_DICTIONARY_ATTR =
      "jutil.efd_dictionary";

  @SuppressWarnings("unchecked")
  @Override
  public void launch(
      ILaunchConfiguration configuration,
      String mode,
      ILaunch launch,
      IProgressMonitor monitor)
      throws CoreException {

    JUtilManager manager = ExternalToolManager.getInstance(JUtilManager.class);

    List commandList = new ArrayList();

    // Defaults to "info"; the lower-cased value becomes the sub-command flag, e.g. "LOAD" gives
    // "-load".
    String type = configuration.getAttribute(TYPE_ATTR, "info");

    commandList.add(PluginUtilities.getJavaCmd());
    commandList.add("-cp");
    commandList.add(
        PluginUtilities.getVelteraLibraryPath(null));
    commandList.add("com.veltera.invoke.Isrun");
    commandList.add("-utility");
    commandList.add("JUTIL");

    commandList.add("-" + type.toLowerCase());

    String encrKey = configuration.getAttribute(ENCRYPTION_KEY_ATTR, "");

    if (!encrKey.isEmpty()) {
      commandList.add("-e=" + encrKey);
    }

    // genAttrs and outDirs are final because the waiting thread below reads them after launch
    // returns; genAttrs holds the GEN record line and output file name.
    int genAttrsIdx = 0;
    final String[] genAttrs = new String[2];
    int keyIndex;
    String fileName;
    String outputDirectory;
    final List<File> outDirs = new ArrayList<File>();
    // Enum.valueOf throws IllegalArgumentException when the stored type does not exactly match a
    // constant name.
    final JUtilManager.Type toolType = JUtilManager.Type.valueOf(type);

    switch (toolType) {
      case INFO:
        commandList.add(configuration.getAttribute(FILENAME_ATTR, ""));

        if (configuration.getAttribute(EXTENDED_INFO_ATTR, false)) {
          commandList.add("-x");
        }

        break;

      case LOAD:
      case LOADTEXT:
      case LOADR2:
        commandList.add(configuration.getAttribute(FILENAME_ATTR, ""));
        commandList.add(configuration.getAttribute(SEQUENTIAL_FILENAME_ATTR, ""));

        if (configuration.getAttribute(EMPTY_JISAM_FILE_ATTR, false)) {
          commandList.add("-n");
        }

        // An unset attribute reads as 0; only the rewrite and skip constants add a flag, and any
        // other value adds nothing.
        switch (configuration.getAttribute(DUPLICATED_RECORD_HANDLING_ATTR, 0)) {
          case JUtilManager.REWRITE_DUPLICATE_RECORD:
            commandList.add("-r");

            break;
          case JUtilManager.SKIP_DUPLICATE_RECORD:
            commandList.add("-s");

            break;
        }

        int recLen;

        // Only a positive length is passed; e.g. 80 gives "-rs=80".
        if ((recLen = configuration.getAttribute(SEQUENTIAL_FILE_RECORD_LENGTH_ATTR, 0)) > 0) {
          commandList.add("-rs=" + recLen);
        }

        break;

      case MAKE:
        commandList.add(configuration.getAttribute(FILENAME_ATTR, ""));
        commandList.add(configuration.getAttribute(EFD_DICTIONARY_ATTR, ""));

        break;

      case UNLOAD:
      case UNLOADTEXT:
        commandList.add(configuration.getAttribute(FILENAME_ATTR, ""));
        // The sequential file's parent directory is queued for refresh; a bare file name has no
        // parent, so nothing is queued.
        commandList.add(fileName = configuration.getAttribute(SEQUENTIAL_FILENAME_ATTR, ""));
        File f = new File(fileName);
        if (f.getParentFile() != null) {
          outDirs.add(f.getParentFile());
        }
        if ((keyIndex = configuration.getAttribute(KEY_INDEX_ATTR, 0)) > 0) {
          commandList.add("-k=" + keyIndex);
        }

        break;

      case SHRINK:
      case CHECK:
      case GETIMG:
        commandList.add(configuration.getAttribute(FILENAME_ATTR, ""));

        break;

      // The data file's directory is refreshed after the rebuild, since the tool writes there.
      case REBUILD:
        commandList.add(fileName = configuration.getAttribute(FILENAME_ATTR, ""));
        f = new File(fileName);
        if (f.getParentFile() != null) {
          outDirs.add(f.getParentFile());
        }
        commandList.add("-a");

        if (configuration.getAttribute(DELETE_DUPLICATED_RECORD_ATTR, false)) {
          commandList.add("-f");
        }

        // A null default lets both an unset and an empty dictionary skip the -efd option.
        String efdDictionary = configuration.getAttribute(EFD_DICTIONARY_ATTR, (String) null);
        if (efdDictionary != null && efdDictionary.length() > 0) {
          commandList.add("-efd=" + efdDictionary);
        }

        break;

      case MAKEIMG:
        commandList.add(fileName = configuration.getAttribute(FILENAME_ATTR, ""));
        f = new File(fileName);
        if (f.getParentFile() != null) {
          outDirs.add(f.getParentFile());
        }
        commandList.add(configuration.getAttribute(IMAGE_STRING_ATTR, ""));

        break;

      case CONVERT:
        commandList.add(configuration.getAttribute(FILENAME_ATTR, ""));
        commandList.add(outputDirectory = configuration.getAttribute(OUTPUT_DIRECTORY_ATTR, ""));
        // The output directory is queued even when the attribute is empty.
        outDirs.add(new File(outputDirectory));

        break;

      // With an image string, the tool receives a temporary file holding one "file,image" line
      // instead of the file name. The pair and the output file name are kept in genAttrs for the
      // completion thread. If writing the temporary file fails, only a stack trace is printed and
      // no file argument is added.
      case GEN:
        String imageString = configuration.getAttribute(IMAGE_STRING_ATTR, "");
        if (imageString.length() > 0) {
          try {
            File fileList = File.createTempFile("jutilgen", null);
            // The temporary list is removed when the plugin's JVM exits, not when the tool
            // finishes.
            fileList.deleteOnExit();
            PrintStream ps = new PrintStream(fileList);
            String fileNames = configuration.getAttribute(FILENAME_ATTR, "");
            File f1 = new File(fileNames);
            if (f1.getParentFile() != null) {
              outDirs.add(f1.getParentFile());
            }
            genAttrs[genAttrsIdx++] = fileNames + "," + imageString;
            String outputFileName = configuration.getAttribute(OUTPUT_FILE_ATTR, "");
            genAttrs[genAttrsIdx++] = outputFileName;
            File f2 = new File(outputFileName);
            if (f2.getParentFile() != null) {
              outDirs.add(f2.getParentFile());
            }
            // genAttrsIdx is 2 here, so this writes genAttrs[0], the "file,image" line.
            ps.println(genAttrs[genAttrsIdx - 2]);
            ps.close();
            commandList.add(fileList.getAbsolutePath());
          } catch (IOException e) {
            e.printStackTrace();
          }
        } else {
          commandList.add(configuration.getAttribute(FILENAME_ATTR, ""));
        }
        break;
    }

    final Process p =
        createProcess(commandList, IsresourceBundle.getString("jutil_desc_lbl"), launch, manager);

    {
      // Waiting on its own thread keeps launch from blocking. Exit code 0 counts as success, and
      // so does 1 for GEN. An interrupt leaves exitVal at -1, so nothing is appended or refreshed.
      new Thread(new Runnable() {
        public void run() {
          int exitVal = -1;
          try {
            exitVal = p.waitFor();
          } catch (InterruptedException e) {
          }
          if (exitVal == 0 || (exitVal == 1 && toolType == JUtilManager.Type.GEN)) {
            try {
              // genAttrs[0] is set only on the GEN image-string path; the record is appended, not
              // overwritten, to the output file.
              if (genAttrs[0] != null && genAttrs[1].length() > 0) {
                PrintStream ps = new PrintStream(new FileOutputStream(genAttrs[1], true));
                ps.println(genAttrs[0]);
                ps.close();
              }
              for (File f : outDirs) {
                refreshWorkspaceOutputFolder(f);
              }
            } catch (Exception e) {
            }
          }
        }
      }).start();
    }

  }

  /**
   * Maps a file-system directory to workspace containers and refreshes the first match to depth
   * one. A directory outside the workspace has no container and is skipped, and refresh failures
   * are ignored.
   */
  private void refreshWorkspaceOutputFolder(File f) {
    IContainer[] c = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(
        f.toURI());
    if (c != null && c.length > 0) {
      try {
        c[0].refreshLocal(IResource.DEPTH_ONE, null);
      } catch (CoreException e) {
      }
    }
  }

}
