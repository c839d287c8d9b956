/*
 * Opens the XML2WRK dialog, collects input, output, the disambiguate flag and the prefix, and
 * passes them to the shared XML2WrkManager before starting it; with a null input nothing is
 * launched.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.XML2WrkDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.XML2WrkManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class XML2WrkHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		XML2WrkDialog dlg = new XML2WrkDialog(HandlerUtil.getActiveWorkbenchWindow(event).getShell());
		dlg.open();
		String input = dlg.getInput();
		String output = dlg.getOutput();
		boolean disambiguate = dlg.getDisambiguateFlag();
		String prefix = dlg.getPrefix();

		// Only input is checked: output and prefix reach the manager unchecked, and the delegate
		// falls back to a name built from the input and to "0" only when those attributes are
		// absent.
		if ( input != null ){
			final XML2WrkManager manager = ExternalToolManager.getInstance(XML2WrkManager.class);
			manager.setInput(input);
			manager.setOutput(output);
			manager.setDisambiguateFlag(disambiguate);
			manager.setPrefix(prefix);
			manager.start();
		}
		return null;
	}
}
