/*
 * Opens the WSDL2WRK dialog on the active window's shell, reads input, output and the v1.1 flag,
 * and hands them to the shared WSDL2WrkManager before starting it.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.WSDL2WrkDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.WSDL2WrkManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class WSDL2WrkHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		WSDL2WrkDialog dlg = new WSDL2WrkDialog(HandlerUtil.getActiveWorkbenchWindow(event).getShell());
		dlg.open();
		String input = dlg.getInput();
		String output = dlg.getOutput();
		boolean v11Version = dlg.getV11Version();

		// Only input is checked, so a null output still reaches the manager; with a null input
		// nothing is launched.
		if ( input != null ){
			final WSDL2WrkManager manager = ExternalToolManager.getInstance(WSDL2WrkManager.class);
			manager.setInput(input);
			manager.setOutput(output);
			manager.setV11(v11Version);
			manager.start();
		}
		return null;
	}
}
