package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for the step into command of the veltera debugger
 */
public class StepIntoHandler extends AbstractHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.
	 * ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget id = VelteraDebugTarget.getCurrent();
		// Without a current debug target the command does nothing.
		if (id != null) {
			id.putCommand("step");
		}
		return null;
	}
}
