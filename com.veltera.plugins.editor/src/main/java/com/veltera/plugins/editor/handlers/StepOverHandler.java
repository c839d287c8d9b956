/*
 * Handles the step-over command by sending "next" to the current debug target; when no target is
 * current, nothing is sent and the handler simply returns null.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class StepOverHandler extends AbstractHandler{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget velteraDebugTarget = VelteraDebugTarget.getCurrent();
		if(velteraDebugTarget != null){
			velteraDebugTarget.putCommand("next");
		}
		return null;
	}

	
}
