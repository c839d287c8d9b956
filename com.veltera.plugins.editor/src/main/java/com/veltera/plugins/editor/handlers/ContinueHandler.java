/*
 * Asks the current debug target, if one exists, to continue by passing it the command string
 * "continue"; with no current target the handler does nothing and returns null.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ContinueHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget currentDebugTarget = VelteraDebugTarget.getCurrent();
		if (currentDebugTarget != null) {
			currentDebugTarget.putCommand("continue");
		}
		return null;
	}

}
