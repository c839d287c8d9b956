/*
 * Creates a breakpoint from the breakpoint dialog and registers it with the platform breakpoint
 * manager. The dialog opens with no breakpoint; when getBreakpoint() afterwards returns one, it is
 * first recorded as the current debug target's last breakpoint, if a target exists, and then added
 * to the manager.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.BreakpointDialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PlatformUI;

public class NewBreakpointAction extends VelteraAbstractAction {

    public NewBreakpointAction() {
        super("newBreakpointAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
		BreakpointDialog dlg = new BreakpointDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(),
				IsresourceBundle.getString("set_bp_title"), false, null); 
        dlg.open();
        if ( dlg.getBreakpoint() != null )
        {
	        try  
	        {
	        	// The target is optional: without a debug session the breakpoint is still added to
	        	// the manager.
	        	if ( VelteraDebugTarget.getCurrent() != null )
	        	{
	       			VelteraDebugTarget.getCurrent().setLastBreakpoint(dlg.getBreakpoint());
	        	}
				DebugPlugin.getDefault().getBreakpointManager().
					addBreakpoint(dlg.getBreakpoint());
			} 
	        catch (CoreException e)
	        {
	        	// The breakpoint was never registered, so it is not the last breakpoint either.
	        	if ( VelteraDebugTarget.getCurrent() != null )
	        	{
	        		VelteraDebugTarget.getCurrent().setLastBreakpoint(null);
	        	}
	        	DebugPlugin.log(e);
	        	// The failure is logged above and its status is shown here under the same title as
	        	// the creation dialog.
	        	ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
	        			IsresourceBundle.getString("set_bp_title"), null, e.getStatus());
	        }
        }
    }
}
