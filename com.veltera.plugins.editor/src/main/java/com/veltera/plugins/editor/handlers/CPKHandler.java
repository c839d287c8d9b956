/*
 * Runs the CPK external tool from a workbench command: a dialog, titled with the resource bundle's
 * "cpk_lbl" text, asks for a configuration file, which is passed to the manager from
 * ExternalToolManager before the tool is started.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ExternalToolDialog;
import com.veltera.plugins.editor.launch.externaltools.CpkManager;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class CPKHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The active window's shell becomes the dialog's parent.
		Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		ExternalToolDialog dlg = new ExternalToolDialog(
				shell, IsresourceBundle.getString("cpk_lbl"));
		// The manager is configured and started only when the dialog returns true. The
		// configuration file is the only setting passed.
		if (dlg.openDialog()) {		
			CpkManager mgr = ExternalToolManager
					.getInstance(CpkManager.class);
			mgr.setConfigurationFile(dlg.getConfFile());
			mgr.start();
		}
		// Returns null whether or not the tool was started, so the command gives no result value.
		return null;
	}

}
