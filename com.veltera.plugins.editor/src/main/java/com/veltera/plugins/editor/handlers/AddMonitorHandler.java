/*
 * Opens a monitor dialog for the current suspended debug session. The dialog's variable name is
 * prefilled from the editor's text selection. Its program name is prefilled from the current
 * module when the debugger implements IDebuggerExtension7. A watchpoint returned by the dialog is
 * recorded as the target's last breakpoint and then registered with the platform breakpoint
 * manager.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.debugger.IDebuggerExtension7;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.MonitorDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddMonitorHandler extends AbstractHandler {
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		// With no current target, or one that is not suspended, the command does nothing and
		// returns null.
		if (target == null || !target.isSuspended()) {
			return null;
		}

		IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
		ISelection selection = null;
		String defaultVarName = null;
		// The selected text prefills the variable name only when the active editor is an
		// VelteraEditor with a text selection. Otherwise the name stays null.
		if (activeEditor instanceof VelteraEditor) {
			selection = ((VelteraEditor)
					activeEditor).getSelectionProvider().getSelection();
			if (selection instanceof TextSelection) {
				defaultVarName = ((TextSelection) selection).
						getText();
			}
		}
		String defaultProgName = null;
		// Only debuggers implementing IDebuggerExtension7 get a prefilled program name; for any
		// other debugger it stays null.
		if(VelteraDebugTarget.getCurrent().getDebugger() instanceof IDebuggerExtension7){
			defaultProgName = VelteraDebugTarget.getCurrent().getCurrentModuleName();
		}
		
		MonitorDialog md = new MonitorDialog(HandlerUtil.getActiveShell(event),
				IsresourceBundle.getString("set_mon_title"), null, defaultVarName, true, defaultProgName ,null,false, target.getDebugger());
		md.open();
		// A null watchpoint after open means the dialog produced no monitor, so nothing is
		// registered. A CoreException from either step ends the attempt.
		if(md.getWatchpoint() != null) {
			try {
				target
						.setLastBreakpoint(md.getWatchpoint());
				DebugPlugin.getDefault().getBreakpointManager()
						.addBreakpoint(md.getWatchpoint());
				
			} catch (CoreException e) {
			}
		}
		return null;
	}
}
