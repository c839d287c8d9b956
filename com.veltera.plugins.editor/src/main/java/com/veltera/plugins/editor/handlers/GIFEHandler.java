/*
 * Runs the GIFE external tool: GifeDialog collects a configuration file, a no-args flag, a file
 * name and an EFD dictionary. Only when openDialog() returns true are these copied into the
 * GifeManager from ExternalToolManager before it starts.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.GifeDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.GifeManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class GIFEHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		GifeDialog dialog = new GifeDialog(shell);
		boolean executeCmd = dialog.openDialog();
		// All four setters run before start(), so the launch uses this dialog's values; a false
		// result leaves the manager unchanged here.
		if (executeCmd) {
			GifeManager manager = ExternalToolManager.getInstance(GifeManager.class);
	 		manager.setConfigurationFile(dialog.getConfFile());
	 		manager.setNoArgs(dialog.isNoArgs());
	 		manager.setFileName(dialog.getFilename());
	 		manager.setEfdDictionary(dialog.getEfdDictionary());
			manager.start();
		}
		return null;
	}

}
