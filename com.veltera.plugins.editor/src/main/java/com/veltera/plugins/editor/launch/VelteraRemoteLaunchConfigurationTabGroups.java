/*
 * Supplies the tabs for remote launch configurations: a RemoteConfTab followed by the platform's
 * SourceLookupTab, the same for every mode.
 */
package com.veltera.plugins.editor.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

public class VelteraRemoteLaunchConfigurationTabGroups extends AbstractLaunchConfigurationTabGroup {


	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		fTabs = new ILaunchConfigurationTab[] {
				new RemoteConfTab(),
				     new SourceLookupTab()
		};
	}
}
