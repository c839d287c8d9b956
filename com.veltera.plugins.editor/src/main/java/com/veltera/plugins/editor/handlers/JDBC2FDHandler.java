/*
 * Opens a generic external-tool dialog, titled with a label from the resource bundle, and on
 * confirmation starts the Jdbc2FdManager with the chosen configuration file.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ExternalToolDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.Jdbc2FdManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class JDBC2FDHandler extends AbstractHandler {
		
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		final ExternalToolDialog dialog = new ExternalToolDialog(shell, IsresourceBundle.getString("jdbc2fd_lbl"));
		if (dialog.openDialog()) {
			final Jdbc2FdManager manager = ExternalToolManager.getInstance(Jdbc2FdManager.class);
			// The configuration file is the only dialog value passed on, and it has to be set
			// before start is called.
			manager.setConfigurationFile(dialog.getConfFile());
			manager.start();
		}
		return null;
	}
			
}
