/*
 * Opens the monitor dialog for the VelteraWatchpoint chosen in a structured selection.
 * selectionChanged keeps the first selected element only when it is a watchpoint, and run passes
 * it, possibly null, to the dialog together with the debugger from Factory.getDebugger(null); no
 * debug target or suspension is required, and the dialog's outcome is not read.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.dialogs.MonitorDialog;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ModifyMonitorAction extends VelteraAbstractAction {
	
	public static final String rcsid = "$Id: ModifyMonitorAction.java,v 1.4 2008/02/27 14:39:54 devuser Exp $";
	/**
	 * First selected element when it is an VelteraWatchpoint. null otherwise.
	 */
	private VelteraWatchpoint selection;
	
    public ModifyMonitorAction() {
        super("newMonitorAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        run(selection);
    }
    
    public void run(VelteraWatchpoint bp) {
        IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if(ww == null) return;
        MonitorDialog dlg = new MonitorDialog(ww.getShell(), 
            		IsresourceBundle.getString("mons_title"), bp, null, null, null, false, Factory.getDebugger(null));
        dlg.open();
    }
    
    public void selectionChanged(IAction action,ISelection sel) {
    	super.selectionChanged(action, sel);
    	// Cleared first so that a selection whose first element is not a watchpoint drops the
    	// earlier one.
    	selection = null;
    	if (sel instanceof IStructuredSelection) {
    		Object[] objects = ((IStructuredSelection)sel).toArray();
    		if (objects.length > 0 && objects[0] instanceof VelteraWatchpoint) {
    			selection = (VelteraWatchpoint) objects[0];
    		}
    	}
    }
}
