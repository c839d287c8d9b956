/*
 * Handles the add-breakpoint command. It opens a breakpoint dialog whose title comes from the
 * resource bundle and, if the dialog gives a breakpoint, registers it with the debug breakpoint
 * manager.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.BreakpointDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddBreakpointHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		BreakpointDialog dialog = new BreakpointDialog(HandlerUtil.getActiveShell(event), IsresourceBundle.getString("set_bp_title"), false, null);
		dialog.open();
		if (dialog.getBreakpoint() != null) {
			try {
				// If a debug target exists, it records the breakpoint as its last one before the
				// breakpoint is added. A CoreException from adding is swallowed, so a failure
				// shows no message.
				VelteraDebugTarget current = VelteraDebugTarget.getCurrent();
				if (current != null) {
					current.setLastBreakpoint(dialog.getBreakpoint());
				}
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(dialog.getBreakpoint());
			} catch (CoreException ce) {
				// ignore
			}
		}
		return null;
	}
}
