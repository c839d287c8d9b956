/*
 * Sends a tree display command for the editor's selected text straight to the current debug
 * target, without a dialog. When nothing is selected, it uses the editor's last selected fragment
 * instead. It adds the -x flag when the variable view hex preference is on. It logs an
 * operation-unavailable message when no name is left or the debug target rejects the name.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextSelection;

public class AddVariableEditorAction extends VelteraEditorAction {

	public static final String ID = "com.veltera.plugins.editor.actions.AddVariableEditorAction"; //$NON-NLS-1$	

	public AddVariableEditorAction(VelteraEditor editor) {
		super(IsresourceBundle.getBundle(),
				"displayAction.", IAction.AS_PUSH_BUTTON, editor); //$NON-NLS-1$
	}

	/**
	 * Does nothing, so this class never recomputes the action's state on update.
	 */
	public void update() {
		// do nothing
	}

	public void run() {
		VelteraEditor editor = getVelteraEditor();
		TextSelection selection = getSelection();
		String sel = selection.getText();
		// An empty selection falls back to the last selected fragment, which may itself be null or
		// empty.
		if (sel.length() == 0) {
			sel = editor.getLastSelectedFragment();
		}
		if (sel != null && sel.length() > 0
				&& VelteraDebugTarget.canToggleWatchpoints(sel)) {
			boolean asHex = VelteraEditorPlugin.getDefault().getPreferenceStore()
					.getBoolean("veltera.variableview.showhex"); //$NON-NLS-1$
			// Example: with hex on and the selection count, the command becomes display -tree -x
			// count.
			String cmd = "display -tree "; //$NON-NLS-1$
			if(asHex) {
				cmd += "-x "; //$NON-NLS-1$
			}
			cmd += sel;
			if (cmd != null) {
				VelteraDebugTarget.getCurrent().putCommand(cmd);
			}
		} else {
			PluginUtilities
			.logMessage(
					IsresourceBundle
					.getString("operation_unavailable_msg"),
					2);
		}
	}

}
