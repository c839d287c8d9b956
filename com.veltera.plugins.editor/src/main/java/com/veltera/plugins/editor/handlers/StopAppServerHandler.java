/*
 * Stops the application server by calling stop on the AppServerManager returned by
 * ExternalToolManager.getInstance; no dialog or selection is involved, and execute returns null.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.launch.externaltools.AppServerManager;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class StopAppServerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
    	final AppServerManager runner = ExternalToolManager.getInstance(AppServerManager.class);
    	runner.stop();
		return null;
	}

}
