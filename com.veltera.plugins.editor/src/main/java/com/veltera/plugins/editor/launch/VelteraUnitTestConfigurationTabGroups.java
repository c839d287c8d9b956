/*
 * Builds the standard launch tabs, passing true so the RunTab is created for unit tests.
 */
package com.veltera.plugins.editor.launch;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;

public class VelteraUnitTestConfigurationTabGroups extends
		VelteraLaunchConfigurationTabGroups {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		super.createTabs(dialog, mode, true);
	}
}
