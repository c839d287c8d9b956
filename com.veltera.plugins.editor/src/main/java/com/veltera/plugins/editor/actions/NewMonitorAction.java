/*
 * Creates a watchpoint through the monitor dialog while a debug session is suspended and registers
 * it with the platform breakpoint manager. run stops at once unless the current target exists and
 * is suspended, opens the dialog with the target's debugger and no initial values, and if
 * getWatchpoint() then returns one, marks it as the target's last breakpoint before adding it.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.MonitorDialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NewMonitorAction extends VariableAction {

    public NewMonitorAction() {
        super("newMonitorAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
        // Both conditions are required; the target is dereferenced below for getDebugger() and
        // setLastBreakpoint().
        if((target == null) || (!target.isSuspended())) 
        {
        	return;
        }
        IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if(ww == null) return;
        MonitorDialog dlg = new MonitorDialog(ww.getShell(), 
            			IsresourceBundle.getString("set_mon_title"), 
            			null, 
            			null, 
            			null, 
            			null, 
            			false, target.getDebugger());         
        dlg.open();
        if ( dlg.getWatchpoint() != null )
        {
	        try  
	        {
				target.setLastBreakpoint(dlg.getWatchpoint());
				DebugPlugin.getDefault().getBreakpointManager().
					addBreakpoint(dlg.getWatchpoint());
			} 
	        catch (CoreException e) {
	        	// The watchpoint was never registered, so it is not the last breakpoint either.
	        	target.setLastBreakpoint(null);
	        	ErrorDialog.openError(ww.getShell(), IsresourceBundle.getString("set_mon_title"), null, e.getStatus());
	        }
        }
    }
}
