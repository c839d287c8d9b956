/*
 * Holds the ISMIGRATE settings and the tool's preference keys. start copies all seven fields into
 * the launch configuration, where IsMigrateLaunchConfigurationDelegate reads them to choose the
 * run mode and arguments. The setters must be called before start, since the copy happens only
 * then. No working directory, JVM arguments or not-started message is supplied, so those fall back
 * to the base defaults.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class IsMigrateManager extends ExternalToolManager {
    /**
     * Input path used in background mode; it is combined with pattern when multiple is set.
     */
    private String input;
    /**
     * Output path, passed only in background mode.
     */
    private String output;
    /**
     * Passed after -c only when it is non-empty.
     */
    private String configurationFile;
    /**
     * Used only in silent mode, inside the -silent: argument.
     */
    private String imageFile;
    /**
     * Appended to input after '/' only in background mode with multiple set and a non-empty value.
     */
    private String pattern;
    /**
     * In background mode, false also makes the delegate set the no-directories system property.
     */
    private boolean multiple;
    /**
     * One of NOARGS_MODE, SILENT_MODE or BACKGROUND_MODE from the delegate. The Java default of 0
     * means no-args.
     */
    private int mode;

    @Override
	public String getAlreadyStartedMessage() {
        return IsresourceBundle.getString("ismigrate_already_started_msg");
    }

    @Override
	public String getId() {
        return IsMigrateLaunchConfigurationDelegate.ID;
    }

    @Override
	public String getLabel() {
        return IsresourceBundle.getString("ismigrate_lbl");
    }

    @Override
    public String getClasspathPreferenceKey() {
        return "veltera.ismigrate.classpath";
    }

    @Override
    public String getEnvironmentPreferenceKey() {
        return "veltera.ismigrate.env";
    }

    @Override
    public String getEnvironmentCountPreferenceKey() {
        return "veltera.ismigrate.env.count";
    }

    @Override
    public String getEnvironmentAppendPreferenceKey() {
        return "veltera.ismigrate.env.append";
    }

    @Override
    protected void setAttributes(ILaunchConfigurationWorkingCopy config) {
        config.setAttribute(IsMigrateLaunchConfigurationDelegate.MODE_ATTR,
                mode);
        config.setAttribute(IsMigrateLaunchConfigurationDelegate.INPUT_ATTR,
                input);
        config.setAttribute(IsMigrateLaunchConfigurationDelegate.OUTPUT_ATTR,
                output);
        config.setAttribute(
                IsMigrateLaunchConfigurationDelegate.CONF_FILE_ATTR,
                configurationFile);
        config.setAttribute(
                IsMigrateLaunchConfigurationDelegate.IMAGE_FILE_ATTR,
                imageFile);
        config.setAttribute(
                IsMigrateLaunchConfigurationDelegate.MULTIPLE_ATTR, multiple);
        config.setAttribute(
                IsMigrateLaunchConfigurationDelegate.PATTERN_ATTR, pattern);
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getConfigurationFile() {
        return configurationFile;
    }

    public void setConfigurationFile(String configurationFile) {
        this.configurationFile = configurationFile;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
