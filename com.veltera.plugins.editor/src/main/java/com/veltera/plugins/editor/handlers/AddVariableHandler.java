/*
 * Asks the user for a variable to watch and adds it to the watched names. The editor's selected
 * text prefills the dialog. The debugger comes from Factory for the current target's project, or
 * for a null project when no session is active. The entered name is converted by createVarName,
 * and addVarName stores it together with the dialog's class name.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.IVarName;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.AddWatchedVariableDialog;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddVariableHandler extends AbstractHandler {

	public Object execute(final ExecutionEvent event) throws ExecutionException {
		IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
		String varname = null;
		IProject prj = null;
		if (activeEditor instanceof VelteraEditor) {
			// This cast assumes an VelteraEditor selection is always a TextSelection. Any other
			// selection type throws a ClassCastException here.
			varname = ((TextSelection) ((VelteraEditor) activeEditor)
					.getSelectionProvider().getSelection()).getText();
		}
		if (VelteraDebugTarget.getCurrent() != null) {			
			prj = VelteraDebugTarget.getCurrent().getProject();
		}
		IDebugger debugger = Factory.getDebugger(prj);
		Shell shell = HandlerUtil.getActiveShell(event);
		AddWatchedVariableDialog dialog = new AddWatchedVariableDialog(shell,
				debugger, IsresourceBundle.getString("addVariableAction.label"), varname); //$NON-NLS-1$		
		dialog.open();
		// varname is replaced by the dialog's result, so the editor selection only seeds the input
		// field.
		varname = dialog.getVarName();
		String className = dialog.getClassName();
		// A null or empty name from the dialog adds nothing. An exception during conversion or
		// adding ends the command with nothing added.
		if (varname != null && varname.length() > 0) {
			try {
				IVarName formattedName = VelteraDebugTarget.createVarName(debugger,
						varname);
				VelteraDebugTarget.addVarName(formattedName, className);
			} catch (Exception e) {
			}
		}		
		return null;
	}

}
