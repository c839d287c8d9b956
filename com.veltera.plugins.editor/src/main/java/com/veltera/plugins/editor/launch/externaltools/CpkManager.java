/*
 * Keeps the CPK configuration file chosen before a launch and writes it, even when null, onto the
 * launch configuration under the key the CPK delegate reads. It overrides no stop, so the value
 * stays in place between launches.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class CpkManager extends ExternalToolManager {

	private String configurationFile;
	
	@Override
	public String getAlreadyStartedMessage() {
		return IsresourceBundle.getString("cpk_already_started_msg");
	}

	@Override
	public String getId() {
		return CpkLaunchConfigurationDelegate.ID;
	}

	@Override
	public String getLabel() {
		return IsresourceBundle.getString("cpk_lbl");
	}

	public String getConfigurationFile() {
		return configurationFile;
	}

	public void setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
	}

	@Override
	protected void setAttributes(ILaunchConfigurationWorkingCopy workingCopy) {
		workingCopy.setAttribute(CpkLaunchConfigurationDelegate.CONF_FILE_ATTR, configurationFile);
	}

}
