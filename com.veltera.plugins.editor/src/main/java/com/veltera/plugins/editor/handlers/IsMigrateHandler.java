/*
 * Runs the migration tool. A modal dialog collects the mode, files, input and output,
 * multiple-input flag and pattern. Only when openDialog returns true are these values copied onto
 * the IsMigrateManager and the tool started.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.IsMigrateDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.IsMigrateManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class IsMigrateHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		final IsMigrateDialog dialog = new IsMigrateDialog(shell);
		// When openDialog returns false, nothing is configured and nothing is started.
		if (dialog.openDialog()) {
        	final IsMigrateManager manager = ExternalToolManager.getInstance(IsMigrateManager.class);
        	manager.setMode(dialog.getMode());
        	manager.setConfigurationFile(dialog.getConfFile());
        	manager.setInput(dialog.getInput());
        	manager.setOutput(dialog.getOutput());
        	manager.setImageFile(dialog.getImageFile());
        	manager.setMultiple(dialog.isMultipleInput());
        	manager.setPattern(dialog.getPattern());
        	// Every setter above runs before start, so the launch sees the complete set of values
        	// from this dialog.
        	manager.start();
		}
		return null;
	}
	
}
