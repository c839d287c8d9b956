/* Stand-in for the vendor's debugger command (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

import com.veltera.interfaces.debugger.IDebugCommand;

/**
 * Sends the program's standard streams to the debugger, or back to the program's console.
 */
public class SetRedirectStreamsCommand implements IDebugCommand {

	public static final int ID = 34;

	public final boolean redirect;

	public SetRedirectStreamsCommand(boolean redirect) {
		this.redirect = redirect;
	}

	public int getId() {
		return ID;
	}
}
