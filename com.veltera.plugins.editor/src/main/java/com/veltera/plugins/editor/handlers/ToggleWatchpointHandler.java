/*
 * Toggles a watchpoint on the variable named by the current text selection in the active editor,
 * or on the editor's last selected fragment when nothing is selected. When the debug target
 * rejects the name, a localized message is logged instead, and a core failure is logged as an
 * error.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleWatchpointHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		// Only a direct VelteraEditor is handled; adapters are not consulted here.
		if (editor instanceof VelteraEditor) {
			VelteraEditor ised = (VelteraEditor) editor;
			// Assumes the selection provider returns a TextSelection; any other selection type
			// makes this cast fail.
			String var = ((TextSelection) (ised.getSelectionProvider()
			        .getSelection())).getText();
			// An empty selection falls back to the remembered fragment.
			if (var.length() == 0) {
				var = ised.getLastSelectedFragment();
			}
			if (VelteraDebugTarget.canToggleWatchpoints(var)) {
				try {
					VelteraDebugTarget.toggleWatchpoints((VelteraEditor) editor,
					        var);
				} catch (CoreException exc) {
					PluginUtilities.logError(exc.toString());
				}
			} else {
				PluginUtilities.logMessage(IsresourceBundle
						.getString("operation_unavailable_msg"),
                                  2);
			}
		}
		return null;
	}
}
