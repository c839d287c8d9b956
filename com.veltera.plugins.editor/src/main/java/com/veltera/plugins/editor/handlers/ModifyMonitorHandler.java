/*
 * Opens the monitor dialog for the watchpoint that heads the current selection, using the debugger
 * of the project that owns the watchpoint's source.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.dialogs.MonitorDialog;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class ModifyMonitorHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraWatchpoint w = this.getSelectedMonitor(event);
		IStorage src = w.getStorage();
		// Only a workspace IFile yields a project; any other storage gives a null project, and
		// that null is what Factory.getDebugger receives.
		IProject prj = src instanceof IFile ? ((IFile)src).getProject() : null;
		IDebugger debugger = Factory.getDebugger(prj);
		// The selected watchpoint is passed as the dialog's subject, together with the debugger
		// resolved above.
		MonitorDialog diag = new MonitorDialog(
				HandlerUtil.getActiveShell(event),
                IsresourceBundle.getString("mons_title"), w, null, null,
				null, false, debugger);
		diag.open();
		return null;
	}

	/**
     * Returns the selected monitor
     * 
     * @param event
     *            the handler execution event
     * @return selected monitor or <code>null</code>
     */
    private VelteraWatchpoint getSelectedMonitor(ExecutionEvent event) {
    	// Only the first selected element is examined. If it is not a VelteraWatchpoint, or the
    	// selection is empty or not structured, the result stays null.
    	VelteraWatchpoint var = null;
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			Object[] sel = ((IStructuredSelection) selection).toArray();
			if (sel.length > 0 && sel[0] instanceof VelteraWatchpoint) {
				var = (VelteraWatchpoint) sel[0];
			}
		}
    	return var;
    }

}
