/*
 * Opens the breakpoint dialog with its boolean flag set to true. If the dialog yields a
 * breakpoint, the action adds it to the debug platform's breakpoint manager and records it as the
 * current debug target's last breakpoint. A failed registration is logged, shown in an error
 * dialog and clears that record.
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

public class NewProgramBreakpointAction extends VelteraAbstractAction {

    public NewProgramBreakpointAction() {
        // Shares the resource prefix passed by NewBreakpointAction.
        super("newBreakpointAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        // Unlike NewBreakpointAction, this passes true and uses the set_pgm_bp_title string as the
        // dialog title.
        BreakpointDialog dlg = new BreakpointDialog(PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell(),
                IsresourceBundle.getString("set_pgm_bp_title"),
                true, null);
        dlg.open();
        // A null result leaves the breakpoint manager untouched.
        if ( dlg.getBreakpoint() != null )
        {
	        try  
	        {
	        	// The last breakpoint is recorded only when a debug session exists. Registration
	        	// happens regardless.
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
	        	// This error dialog is given a null title.
	        	ErrorDialog.openError(PlatformUI.getWorkbench()
	        			.getActiveWorkbenchWindow().getShell(), null, null, e.getStatus());
	        }
        
        }
    }
}
