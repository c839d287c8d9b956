/* Stand-in for the vendor's debugger invoker (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

/**
 * Sends a command line to the debugging session of the running program.
 */
public class DebuggerInvoker {

	public static DebugResponse processCommand(String command) {
		return (DebugResponse) RemoteDebuggerInvoker.current.processCommand(command);
	}
}
