/*
 * Removes one variable from its own debug target. selectionChanged remembers the first element of
 * a structured selection when that element is a VelteraVariable. run later removes that remembered
 * variable through the target its getDebugTarget returns. A run without a prior matching selection
 * does nothing.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraVariable;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;

/**
 * Action to remove the currently selected variable from the Variable View.
 *
 */
public class RemoveVariableAction extends VelteraAbstractAction {

	public static final String rcsid = "$Id: RemoveVariableAction.java,v 1.1 2007/02/02 16:14:29 devuser Exp $";
	
	/**
	 * Variable captured at the last selection change. It is null when the selection was not
	 * structured, was empty, or did not start with a variable.
	 */
	private VelteraVariable selection;

	/**
	 * Constructor
	 */
	public RemoveVariableAction() {
		super("removeVarAction.", IAction.AS_PUSH_BUTTON);
	}

	public void selectionChanged(IAction action, ISelection sel){
		// Reset first so that a stale variable is never removed after the selection moves
		// elsewhere.
		selection = null;
		if(sel instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection)sel;
			Object[] elems = ss.toArray();
			// Only the first element counts; in a multi-selection the rest are ignored.
			if(elems != null && elems.length>0 && elems[0] instanceof VelteraVariable) {
				selection = (VelteraVariable)elems[0];
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		if(selection != null) {
			((VelteraDebugTarget)selection.getDebugTarget()).removeVariable(selection);
		}
	}

	public void runWithEvent(IAction action, Event event) {
		run();
	}

}
