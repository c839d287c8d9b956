/*
 * Sends a debugger display command for the text selected in the Veltera editor, or for the last
 * selected fragment when nothing is selected, adding the "-x" option when the showhex preference
 * is on; otherwise it logs a warning that the operation is unavailable.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;

public class DisplayVariableEditorAction extends VelteraEditorAction {

	public final static String ID = "com.veltera.plugins.editor.actions.DisplayVariableEditorAction";

	public DisplayVariableEditorAction (VelteraEditor ed) {
		super(IsresourceBundle.getBundle(), "displayEditorAction.", 1, ed); //$NON-NLS-1$
	}
	
	/**
	 * Left empty, so the action's state is never changed here.
	 */
	public void update () {
		
	}
	
	public void run () {
		VelteraEditor ied = getVelteraEditor();
		String varName = getSelection().getText();
		// An empty selection falls back to the editor's last selected fragment, which may be null.
		if (varName.length() == 0) {
			varName = ied.getLastSelectedFragment();	
		}
		if ((varName != null) && (varName.length() > 0)) {
			// Names rejected by canToggleWatchpoints fall through to the warning below.
			if (VelteraDebugTarget.canToggleWatchpoints(varName)) {
				IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
				// Example: with showhex on and the name CNT, the command is "display -x CNT".
				boolean setting = store.getBoolean("veltera.variableview.showhex"); //$NON-NLS-1$
				String cmd = "display ";//$NON-NLS-1$
				if (setting) { 
					cmd = cmd  + "-x "; //$NON-NLS-1$
				}
				cmd = cmd + varName;
				if (cmd != null) {
					VelteraDebugTarget.getCurrent().putCommand(cmd);
				}
				return;
			}				
		}
		PluginUtilities.logMessage(
			IsresourceBundle.getString("operation_unavailable_msg"), IStatus.WARNING); //$NON-NLS-1$

	}
}
