package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for the step out paragraph command of the veltera debugger
 */
public class StepOutParagraphHandler extends AbstractHandler {

	/**
	 * The constructor.
	 */
	public StepOutParagraphHandler() {
		super();
	}

	/**
	 * Sends the step out paragraph command to the current debug target, if any.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget id = VelteraDebugTarget.getCurrent();
		// Does nothing when no debug target is current; "outpar" is the command string sent.
		if (id != null) {
			id.putCommand("outpar");
		}
		return null;
	}
}
