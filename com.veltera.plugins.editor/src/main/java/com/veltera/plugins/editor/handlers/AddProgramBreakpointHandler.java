/*
 * Handles the add-program-breakpoint command the same way as the plain breakpoint command, but it
 * passes true to the dialog and uses the program-breakpoint title.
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

public class AddProgramBreakpointHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		BreakpointDialog dialog = new BreakpointDialog(HandlerUtil.getActiveShell(event), IsresourceBundle.getString("set_pgm_bp_title"), true, null);
		dialog.open();
		// Nothing happens when the dialog gives no breakpoint. Otherwise the current debug target,
		// if there is one, remembers the breakpoint before the breakpoint manager receives it, and
		// a CoreException is ignored.
		if (dialog.getBreakpoint() != null) {
			try {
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
