package com.veltera.plugins.editor.actions;

import org.eclipse.debug.ui.actions.AbstractLaunchHistoryAction;

/**
 * Action to populate and execute launches from the launch history 
 */
public class CoverageHistoryAction extends AbstractLaunchHistoryAction {

	@SuppressWarnings("nls")
	public CoverageHistoryAction() {
		// Same launch group id as the other coverage actions.
		super("velteRa.launchGroup.coverage");
	}

}
