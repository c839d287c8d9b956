/*
 * Opens the launch configuration dialog for the coverage launch group, whose group id is passed to
 * the superclass.
 */
package com.veltera.plugins.editor.actions;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

/**
 * Open Configuration Dialog of coverage
 * 
 **/
public class OpenCoverageConfigurations extends OpenLaunchDialogAction {
	public OpenCoverageConfigurations() {
		super("velteRa.launchGroup.coverage");
	}
}
