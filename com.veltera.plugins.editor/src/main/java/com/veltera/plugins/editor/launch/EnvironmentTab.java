/*
 * Environment tab built on the base tab's hooks that edits the "envvar" list and the "appendenv"
 * flag through an EnvironmentGroup. createControlImpl lets the group build the control and refresh
 * the dialog on change, initializeFrom loads both attributes, and performApplyImpl writes them
 * back.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.EnvironmentGroup;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EnvironmentTab extends VelteraLaunchConfigurationTab {
	
	private EnvironmentGroup environmentGroup = new EnvironmentGroup();
	
	public EnvironmentGroup getEnvironmentGroup() {
		return environmentGroup;
	}

	protected Control createControlImpl(Composite parent) {	
		environmentGroup.setPropertyChangeListener(
			event -> updateLaunchConfigurationDialog());
		return environmentGroup.createControl(parent, null);
	}

	public String getName() {
		return IsresourceBundle.getString("environment_lbl");
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// getAttribute returns a raw list, so the cast to List<String> is unchecked; when the
			// attribute is absent, null goes to the group.
			@SuppressWarnings("unchecked")
			List<String> value = configuration.getAttribute(
					"envvar", (List<String>)null);
			// "appendenv" defaults to true when the configuration lacks it.
			environmentGroup.init(value, configuration.getAttribute("appendenv", true));
		} catch (CoreException e) {
			PluginUtilities.log(e);
		}
	}

	protected void performApplyImpl(ILaunchConfigurationWorkingCopy config) {
		// Both attributes are written from the group each time the base class applies this tab.
		config.setAttribute("envvar", environmentGroup.getEnvironmentVariables());
		config.setAttribute("appendenv", environmentGroup.getAppendEnvironment());
	}

	public String getMessage() {
		return IsresourceBundle.getString("set_envvars_msg");
	}
}
