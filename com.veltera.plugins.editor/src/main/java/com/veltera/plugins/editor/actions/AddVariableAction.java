/*
 * Adds a variable to the debugger's display list from a push-button action. It proceeds only when
 * the current debug target exists and is suspended and a workbench window is active. It then opens
 * AddVariableDialog, prefilled with the text selected in the active editor, and queues the command
 * the dialog built on that target.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.AddVariableDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action for Add display to the Variable view
 * 
 */
public class AddVariableAction extends VariableAction {

	/**
	 * Constructor
	 */
	public AddVariableAction() {
		super("displayAction.", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		VelteraDebugTarget db = VelteraDebugTarget.getCurrent();
		// Stops unless a debug target exists and is suspended, so only a paused target receives
		// the command.
		if (db == null || !db.isSuspended()) {
			return;
		}
		IWorkbenchWindow w = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (w == null) {
			return;
		}
		ISelection sel = null;
		String def = null;
		VelteraEditor ed = PluginUtilities.getActiveVelteraEditor();
		if(ed != null) {
			sel = ed.getSelectionProvider().getSelection();
			// Only a text selection supplies the default name; any other selection leaves it null,
			// and the dialog's name field starts empty.
			if(sel != null && sel instanceof TextSelection) {
				def = ((TextSelection)sel).getText();
			}
		}
		AddVariableDialog d = new AddVariableDialog(w.getShell(),
				IsresourceBundle.getString("display_var_title"), def); //$NON-NLS-1$
		d.open();
		String cmd = d.getCommandString();
		// A null command means OK was pressed with an empty name or the dialog was cancelled, so
		// nothing is queued.
		if (cmd != null) {
			db.putCommand(cmd);
		}
	}

}
