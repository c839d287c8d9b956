/*
 * Runs the ISL external tool: an ExternalToolDialog titled from the "isl_lbl" resource asks for a
 * configuration file, which is handed to the IslManager from ExternalToolManager before start()
 * when the dialog returns true.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ExternalToolDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.IslManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ISLHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		ExternalToolDialog dialog = new ExternalToolDialog(shell, IsresourceBundle.getString("isl_lbl"));
		boolean executeCmd = dialog.openDialog();
		// The configuration file is set before start(); a false result from openDialog() skips
		// both steps.
		if (executeCmd) {
			IslManager islManager = ExternalToolManager.getInstance(IslManager.class);
			islManager.setConfigurationFile(dialog.getConfFile());
			islManager.start();
		}
		return null;
	}

}
