/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

import java.io.PrintStream;

/**
 * The connection to a debugged program: sends commands and returns the program's responses.
 */
public interface IDebuggerInvoker {
	IDebugResponse invokeRemote(String host, int port, int attempts, boolean waitResponse,
			PrintStream out);
	IDebugResponse getResponse();
	IDebugCommand parseCommand(int command, IDebugTM tm);
	IDebugResponse processCommand(String command);
	IDebugResponse processCommand(IDebugCommand command);
	void setCheckFileOfBreakpoints(boolean check);
	void putInput(String input);
	void suspend();
	boolean isRunning();
	void exitDebug();
}
