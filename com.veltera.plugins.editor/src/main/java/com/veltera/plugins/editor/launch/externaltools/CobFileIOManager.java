/*
 * Holds the COBFILEIO settings chosen before a launch and copies them onto the launch
 * configuration in setAttributes, where the delegate reads them back under the same attribute
 * keys. The two paths are written only when set, while the configuration file is always written,
 * even when null. stop clears the paths but keeps the configuration file for the next run.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class CobFileIOManager extends ExternalToolManager {
	
	private String efdPath;
	private String outputPath;
	private String configurationFile;
	
	public String getEfdPath() {
		return efdPath;
	}

	public void setEfdPath(String efdPath) {
		this.efdPath = efdPath;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	@Override
	public String getAlreadyStartedMessage() {
		return IsresourceBundle.getString("cobfileio_already_started_msg");
	}

	@Override
	public String getId() {
		return CobFileIOLaunchConfigurationDelegate.ID;
	}

	@Override
	public String getLabel() {
		return IsresourceBundle.getString("cobfileio_lbl");
	}

	public String getConfigurationFile() {
		return configurationFile;
	}

	public void setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
	}

	@Override
	protected void setAttributes(ILaunchConfigurationWorkingCopy workingCopy) {
		if (efdPath != null) {
			workingCopy.setAttribute(CobFileIOLaunchConfigurationDelegate.EFD_PATH, efdPath);
		}
		if (outputPath != null) {
			workingCopy.setAttribute(CobFileIOLaunchConfigurationDelegate.OUTPUT_PATH, outputPath);
		}
		workingCopy.setAttribute(CobFileIOLaunchConfigurationDelegate.CONF_FILE_ATTR, configurationFile);
	}

	@Override
	public void stop(boolean reportInfo) {
		// The base stop runs first. The paths are then cleared, so a later launch carries them
		// only if they are set again.
		super.stop(reportInfo);
		efdPath = null;
		outputPath = null;
	}

}
