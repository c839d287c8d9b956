/*
 * Opens the breakpoint dialog for the first item in the current selection. The item is used only
 * when it is a VelteraBreakpoint; otherwise the dialog gets null.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraBreakpoint;
import com.veltera.plugins.editor.dialogs.BreakpointDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class ModifyBreakpointHandler extends AbstractHandler {

	
	public ModifyBreakpointHandler() {
		
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// bp is null when the selection is empty, is not structured, or does not start with a
		// VelteraBreakpoint. It is passed to the dialog unchanged.
		VelteraBreakpoint bp = getSelectedBreakpoint(event);
		new BreakpointDialog(HandlerUtil.getActiveShell(event), 
				IsresourceBundle.getString("bps_title"), false,bp).open();
		return null;
	}

	private VelteraBreakpoint getSelectedBreakpoint(ExecutionEvent event) {
		VelteraBreakpoint bp = null;
		ISelection sel = HandlerUtil.getCurrentSelection(event);
		if (sel instanceof IStructuredSelection) {
			Object[] elm = ((IStructuredSelection)sel).toArray();
			// Only the first selected element is looked at, so in a multi-selection every item
			// after the first is ignored.
			if (elm.length >0 && elm[0] instanceof VelteraBreakpoint){
				bp = (VelteraBreakpoint)elm[0];
			}
		}
		return bp;
	}
}
