/*
 * Context-menu variant of the mode switch. The dialog's parent shell comes from the part the
 * action is attached to.
 */
package com.veltera.plugins.editor.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ChangeModeObjectActionDelegate extends ChangeModeAction
		implements IObjectActionDelegate {

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		setShell(targetPart.getSite().getShell());
	}
	
}
