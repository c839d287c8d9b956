/*
 * Asks the current debug target to refresh its variables, and does nothing when there is no target
 * or it is not suspended.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;

/**
 * Refresh all related variables
 * 
 */
public class RefreshVariablesAction extends VariableAction {
	
	/**
	 * Constructor
	 */
	public RefreshVariablesAction() {
		super("refreshVarAction.", IAction.AS_PUSH_BUTTON);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		VelteraDebugTarget db = VelteraDebugTarget.getCurrent();
		if (db == null || !db.isSuspended()) {
			return;
		}
		db.refreshVariables();
	}

	/**
	 * Ignores the action and event and delegates to run, so both entry points behave the same.
	 */
	public void runWithEvent(IAction a, Event event) {
		run();
	}

}
