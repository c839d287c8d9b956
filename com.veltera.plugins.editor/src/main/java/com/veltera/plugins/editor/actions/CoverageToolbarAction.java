/*
 * Toolbar drop-down for the velteRa coverage launch group, with its tooltip fixed to the coverage
 * label from the plugin resource bundle.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.ui.actions.AbstractLaunchToolbarAction;

/**
 * Toolbar coverage action.
 */
public class CoverageToolbarAction extends AbstractLaunchToolbarAction {


	@SuppressWarnings("nls")
	public CoverageToolbarAction() {
		super("velteRa.launchGroup.coverage");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.actions.AbstractLaunchToolbarAction#updateTooltip()
	 */
	protected void updateTooltip() {
		// Sets the same bundle label on every update.
		getAction().setToolTipText(IsresourceBundle.getString("veltera.CoverageAsAction.label")); //$NON-NLS-1$
	}	
}
