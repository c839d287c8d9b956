package com.veltera.plugins.editor.actions;

import org.eclipse.debug.ui.actions.ContextualLaunchAction;

/**
 * An action delegate which is invoked from views that
 * can launch a selection.
 */
public class CoverageContextualLaunchAction extends ContextualLaunchAction {

	@SuppressWarnings("nls")
	public CoverageContextualLaunchAction() { 
		// Launch mode for the contextual menu, not the launch group id.
		super("velteraCoverage");
	}
}
