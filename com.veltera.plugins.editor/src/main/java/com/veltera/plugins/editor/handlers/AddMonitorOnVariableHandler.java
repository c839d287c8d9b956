/*
 * Adds a monitor for the variable selected in a structured view while the current debug target is
 * suspended. The first selected VelteraVariable supplies the name. Any watchpoint already set for
 * that name in the active editor is looked up and passed to MonitorDialog to be edited. The
 * watchpoint the dialog returns is stored as the target's last breakpoint and added to the
 * breakpoint manager.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraVariable;
import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.dialogs.MonitorDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddMonitorOnVariableHandler extends AbstractHandler {

	/**
	 * Returns the first selected element only when it is an VelteraVariable. Other elements are
	 * ignored, and an empty or non-structured selection gives null.
	 */
	private VelteraVariable getSelectedVariable(ExecutionEvent event) {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		VelteraVariable var = null;
		if (selection instanceof IStructuredSelection) {	
			Object[] elems = ((IStructuredSelection) selection).toArray();			
			if (elems != null && elems.length > 0 && elems[0] instanceof VelteraVariable) {
				var = (VelteraVariable) elems[0];	
			}							
		}	
		return var;
	}
	
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		// Returns without action unless a current target exists and is suspended.
		if (target == null || !target.isSuspended()) {
			return null;
		}
		final VelteraVariable var = getSelectedVariable(event);
		// When the first selected element is not an VelteraVariable, no dialog appears.
		if (var != null) {
			VelteraWatchpoint fileIdMon = null;
			String varName = null;
			// varName is assigned before the lookup. If findWatchpoint throws, only the existing
			// monitor stays null for the dialog.
			try {
				varName = var.getName();
				fileIdMon = VelteraDebugTarget.findWatchpoint(
						PluginUtilities.getActiveVelteraEditor(), varName);
			} catch (CoreException e) {
			}
			// The debugger passed to the dialog comes from the variable's own debug target, while
			// the module name comes from the current target.
			MonitorDialog md = new MonitorDialog(HandlerUtil.getActiveShell(event),
					IsresourceBundle.getString("set_mon_title"), fileIdMon, varName,
					target.getCurrentModuleName(), null,false,((VelteraDebugTarget)var.getDebugTarget()).getDebugger());
			md.open();							
			// Registration happens only when the dialog yields a watchpoint, and the
			// last-breakpoint record is set before the watchpoint is added.
			if(md.getWatchpoint() != null) {
				try {
					target
							.setLastBreakpoint(md.getWatchpoint());
					DebugPlugin.getDefault().getBreakpointManager()
							.addBreakpoint(md.getWatchpoint());
				} catch (CoreException e) {
				}
			}
		}		
		return null;
	}

}
