/*
 * Opens the CopyGenDialog on the active window's shell and, after it closes, passes the chosen
 * output directory, package and class names to the CopyGenManager returned by ExternalToolManager,
 * then starts that tool.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.CopyGenDialog;
import com.veltera.plugins.editor.launch.externaltools.CopyGenManager;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyGenHandler extends AbstractHandler {
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		CopyGenDialog dialog = new CopyGenDialog(HandlerUtil.getActiveWorkbenchWindow(event).getShell());
		dialog.open();
		String outputDir = dialog.getOutputDirectory();		
		String packageName = dialog.getPackage();
		String[] classNames = dialog.getClassNames();
		// Only a non-null class-name array starts the tool; the result of open() is not consulted,
		// and the package and directory are passed on as read.
		if (classNames != null) {
			CopyGenManager copygen = ExternalToolManager.getInstance(CopyGenManager.class);
			copygen.setPackage(packageName);
			copygen.setOutputDirectory(outputDir);
			copygen.setClassNames(classNames);
			copygen.start();
		}
		return null;
	}
}
