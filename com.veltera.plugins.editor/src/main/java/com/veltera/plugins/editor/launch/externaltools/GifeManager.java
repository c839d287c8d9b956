/*
 * Holds the GIFE launch settings and the preference keys for its classpath and environment. start
 * copies the four fields into the launch configuration, so the setters take effect only if they
 * are called before start. No working directory or JVM arguments key is given, so those getters
 * return null for GIFE.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class GifeManager extends ExternalToolManager {
    private String fileName;
    private String efdDictionary;
    /**
     * The Java default of false means the file name is passed unless this is set. The delegate's
     * own default of true applies only when the attribute is absent.
     */
    private boolean noArgs;
    private String configurationFile;
	
	public String getAlreadyStartedMessage() {
		return IsresourceBundle.getString("gife_already_started_msg");
	}
	
	/**
	 * The attribute names are the delegate's constants, which it reads back when building the
	 * command line.
	 */
	protected void setAttributes(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(
			GifeLaunchConfigurationDelegate.NOARGS_ATTR,
			noArgs);
		config.setAttribute(
			GifeLaunchConfigurationDelegate.FILENAME_ATTR,
			fileName);
		config.setAttribute(
			GifeLaunchConfigurationDelegate.EFD_DICTIONARY_ATTR,
			efdDictionary);
		config.setAttribute(
			GifeLaunchConfigurationDelegate.CONF_FILE_ATTR,
			configurationFile);
	}
	
	public String getId() {
		return GifeLaunchConfigurationDelegate.ID;
	}

	public String getLabel() {
		return IsresourceBundle.getString("gife_lbl");
	}

	public String getClasspathPreferenceKey() {
		return "veltera.gife.classpath";
	}
	
	public String getEnvironmentPreferenceKey() {
		return "veltera.gife.env";
	}
	
	public String getEnvironmentCountPreferenceKey() {
		return "veltera.gife.env.count";
	}

	public String getEnvironmentAppendPreferenceKey() {
		return "veltera.gife.env.append";
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getEfdDictionary() {
		return efdDictionary;
	}

	public void setEfdDictionary(String efdDictionary) {
		this.efdDictionary = efdDictionary;
	}

	public boolean isNoArgs() {
		return noArgs;
	}

	public void setNoArgs(boolean noArgs) {
		this.noArgs = noArgs;
	}

	public String getConfigurationFile() {
		return configurationFile;
	}

	public void setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
	}
	
}
