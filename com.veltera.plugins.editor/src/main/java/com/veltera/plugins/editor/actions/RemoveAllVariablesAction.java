/*
 * Clears every variable from the current debug target's list, and does nothing when no debug
 * target exists.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;

/**
 * Variable view action to remove all the variables from the list
 * 
 */
public class RemoveAllVariablesAction extends VelteraAbstractAction {

	public static final String rcsid = "$Id: RemoveAllVariablesAction.java,v 1.1 2007/02/02 16:14:29 devuser Exp $";
	
	/**
	 * Constructor
	 */
	public RemoveAllVariablesAction() {
		super("removeVarAction.", IAction.AS_PUSH_BUTTON);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// getCurrent is called again after the null check, so the check holds only while the
		// current target stays the same between the two calls.
		if(VelteraDebugTarget.getCurrent() != null) {
			VelteraDebugTarget.getCurrent().removeAllVariables();
		}
	}

	/**
	 * Ignores the action and event and delegates to run.
	 */
	public void runWithEvent(IAction action, Event event) {
		run();
	}

}
