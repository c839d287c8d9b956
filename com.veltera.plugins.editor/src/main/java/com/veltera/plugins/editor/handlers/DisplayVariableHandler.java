/*
 * Lets the user display a variable during debugging: the name comes from a VelteraEditor
 * selection, the context from the current debug target's module, and the command built by
 * DisplayVariableDialog goes to that target.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.debugger.IDebuggerExtension7;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.DisplayVariableDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class DisplayVariableHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		// Without an active part nothing is shown.
		if (part == null) {
			return null;
		}
		String contextName = null;
		String variableName = null;
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		if (part instanceof VelteraEditor) {
			VelteraEditor editor = (VelteraEditor)part;
			// The editor's selection is cast to TextSelection directly; an empty selection falls
			// back to the last selected fragment, so a cursor inside a name still prefills it.
			variableName = ((TextSelection)editor.getSelectionProvider().getSelection()).getText();
			if (variableName.length() == 0) {
				variableName = editor.getLastSelectedFragment();
			}
			// A module name is sent as context only when the current debugger implements
			// IDebuggerExtension7; otherwise it stays null.
			if (target != null && target.getDebugger() instanceof IDebuggerExtension7) {
				contextName = VelteraDebugTarget.getCurrent().getCurrentModuleName();
			}
		} else if (part.getSite().getId().equals("org.eclipse.debug.ui.VariableView")) {
			ISelection selection = null;
			IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
			if (activeEditor instanceof VelteraEditor) {
				VelteraEditor editor = (VelteraEditor)activeEditor;
				selection = editor.getSelectionProvider().getSelection();
				if (selection instanceof TextSelection) {
					variableName = ((TextSelection)selection).getText();
				}
			}
			if (target != null && target.getDebugger() instanceof IDebuggerExtension7) {
				contextName = VelteraDebugTarget.getCurrent().getCurrentModuleName();
			}
		}
		// The dialog opens even without a debug target.
		Shell shell = HandlerUtil.getActiveShell(event);
		DisplayVariableDialog dialog = new DisplayVariableDialog(shell, IsresourceBundle.getString("display_var_title"), variableName, contextName);
		dialog.open();
		String cmd = dialog.getCommandString();
		// A command is sent only when the dialog produced one and a debug target existed when
		// execute began.
		if (cmd != null && target != null) {
			target.putCommand(cmd);
		}
		return null;
	}
}
