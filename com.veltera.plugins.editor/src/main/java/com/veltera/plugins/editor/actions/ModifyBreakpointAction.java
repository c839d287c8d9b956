/*
 * Opens the breakpoint dialog for the breakpoint chosen in a structured selection.
 * selectionChanged records the first selected element only when it is a VelteraBreakpoint, and run
 * hands that value, possibly null, to the dialog; the dialog's result is not read here.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraBreakpoint;
import com.veltera.plugins.editor.dialogs.BreakpointDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ModifyBreakpointAction extends VelteraAbstractAction 
{	
	public static final String rcsid = "$Id: ModifyBreakpointAction.java,v 1.3 2008/02/27 14:39:54 devuser Exp $";

	/**
	 * First selected element when it is an VelteraBreakpoint. null otherwise.
	 */
	private VelteraBreakpoint selection;

    public ModifyBreakpointAction() {
        super("newBreakpointAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        run(selection);
		
    }
    
    public void run(VelteraBreakpoint breakpoint) {
        IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Without an active workbench window there is no shell to parent the dialog, so nothing
        // opens.
        if(ww == null) return;
		BreakpointDialog dlg = new BreakpointDialog(ww.getShell(), IsresourceBundle.getString("bps_title"),
				 false, breakpoint);
        dlg.open();
    }

    public void runWithEvent(IAction action, Event event) {
        run();
    }

    public void selectionChanged(IAction action,ISelection sel) {
    	super.selectionChanged(action, sel);
    	// Reset before inspecting, so a later selection without a breakpoint leaves null rather
    	// than the previous breakpoint.
    	selection = null;
    	if (sel instanceof IStructuredSelection) {
    		Object[] objects = ((IStructuredSelection)sel).toArray();
    		if (objects.length > 0 && objects[0] instanceof VelteraBreakpoint) {
    			selection = (VelteraBreakpoint) objects[0];
    		}
    	}
    }
}
