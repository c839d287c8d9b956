package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for the step out program command of the veltera debugger
 */
public class StepOutProgramHandler extends AbstractHandler {

	/**
	 * The constructor.
	 */
	public StepOutProgramHandler() {
		super();
	}

	/**
	 * Sends the step out program command to the current debug target, if any.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget id = VelteraDebugTarget.getCurrent();
		// Does nothing when no debug target is current; "outprog" is the command string sent.
		if (id != null) {
			id.putCommand("outprog");
		}
		return null;
	}
}
