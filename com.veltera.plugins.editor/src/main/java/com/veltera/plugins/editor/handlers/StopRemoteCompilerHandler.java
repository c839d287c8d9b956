/*
 * Stops the remote compiler by calling stop on the RemoteCompilerManager returned by
 * ExternalToolManager.getInstance; no dialog or selection is involved, and execute returns null.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.RemoteCompilerManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class StopRemoteCompilerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final RemoteCompilerManager runner = ExternalToolManager.getInstance(RemoteCompilerManager.class);
		runner.stop();
		return null;
	}

}
