/*
 * Lets the user enter a debugger display command while the current debug target is suspended,
 * prefilling the dialog with the text selected in the active Veltera editor, then sends the
 * resulting command to the target.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.DisplayVariableDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DisplayVariableAction extends VariableAction {
	
    public DisplayVariableAction() {
        super("displayAction.", 1); //$NON-NLS-1$ //$IS-NLS$
    }
	
    public void run() {
        VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
        // Nothing happens without a suspended target or an active workbench window.
        if (target != null && target.isSuspended()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window != null) {
            	String varName = null;

				VelteraEditor iEditor = PluginUtilities.getActiveVelteraEditor();
				if (iEditor != null) {
					ISelection sel = iEditor.getSelectionProvider().getSelection();
					// Any other selection, or no active Veltera editor, leaves varName null for
					// the dialog.
					if (sel != null && sel instanceof TextSelection)
					{
						varName = ((TextSelection)sel).getText();
					}
				}

            	
            	DisplayVariableDialog cmdDlg = 
                	new DisplayVariableDialog(window.getShell() ,
                			IsresourceBundle.getString("display_var_title"), varName, null); //$NON-NLS-1$
                cmdDlg.open(); 
				String cmd = cmdDlg.getCommandString();
				// A null command string, such as when the dialog returns none, is not sent.
				if (cmd != null) {
					target.putCommand(cmd);
				}
            }
        }
    }
}
