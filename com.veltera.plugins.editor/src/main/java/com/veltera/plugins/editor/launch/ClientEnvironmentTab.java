/*
 * Launch configuration tab that edits the "envvar" list and the "appendenv" flag through an
 * EnvironmentGroup. initializeFrom reads both attributes into the group, createControl lets the
 * group build the tab's whole control and refresh the dialog on change, and performApply copies
 * the group's values back. Defaults only make the configuration local.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.EnvironmentGroup;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.widgets.Composite;

public class ClientEnvironmentTab extends AbstractLaunchConfigurationTab {
	
	private EnvironmentGroup environmentGroup = new EnvironmentGroup();
	
	public EnvironmentGroup getEnvironmentGroup() {
		return environmentGroup;
	}
	/*
	 * @see ILaunchConfigurationTab#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		environmentGroup.setPropertyChangeListener(
			event -> updateLaunchConfigurationDialog());
		// The group's own root control becomes the tab's control, with no wrapping composite.
		setControl(environmentGroup.createControl(parent, null));
	}
	/*
	 * @see ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return IsresourceBundle.getString("environment_lbl");
	}

	/*
	 * @see ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// An absent "envvar" attribute yields null, which is passed straight to the group;
			// "appendenv" defaults to true when absent.
			List value = configuration.getAttribute("envvar", (List)null);
			environmentGroup.init(value, configuration.getAttribute("appendenv", true));
		} catch (CoreException e) {
			// On a read failure the error is logged and the group keeps whatever it held before.
			PluginUtilities.log(e);
		}
	}

	/*
	 * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// Before the widgets exist, both attributes are left as stored.
		if (getControl() == null) {
			return; // widgets not created yet
		}
		config.setAttribute("envvar", environmentGroup.getEnvironmentVariables());
		config.setAttribute("appendenv", environmentGroup.getAppendEnvironment());
	}

	/*
	 * @see ILaunchConfigurationTab#getMessage()
	 */
	public String getMessage() {
		return IsresourceBundle.getString("set_envvars_msg");
	}

	/*
	 * @see ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		config.setContainer(null);
	}

}
