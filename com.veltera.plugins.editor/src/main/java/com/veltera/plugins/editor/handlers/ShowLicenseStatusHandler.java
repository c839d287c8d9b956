/*
 * Opens the license dialog over the shell of the active workbench window.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.LicenseDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowLicenseStatusHandler extends AbstractHandler {
	
	public ShowLicenseStatusHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked lookup throws ExecutionException when there is no active workbench window,
		// so no dialog opens in that case.
		LicenseDialog dialog = new LicenseDialog(HandlerUtil
				.getActiveWorkbenchWindowChecked(event).getShell());
		dialog.open();
		return null;
	}
}
