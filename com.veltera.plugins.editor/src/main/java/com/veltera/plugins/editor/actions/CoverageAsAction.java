package com.veltera.plugins.editor.actions;

import org.eclipse.debug.ui.actions.LaunchShortcutsAction;

/**
 * Action used to populate the Coverage as... pull down, dynamically 
 * creates submenu to select launch modes.
 */
public class CoverageAsAction extends LaunchShortcutsAction {
	
	@SuppressWarnings("nls")
	public CoverageAsAction() {
		// Launch group id, also used by the coverage history and toolbar actions.
		super("velteRa.launchGroup.coverage");
	}

}
