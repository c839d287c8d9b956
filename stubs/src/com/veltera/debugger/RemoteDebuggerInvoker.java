/* Stand-in for the vendor's remote debugger invoker (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.interfaces.debugger.IDebugTM;
import com.veltera.interfaces.debugger.IDebuggerInvokerExtension;
import com.veltera.interfaces.debugger.IDebuggerInvokerExtension2;

import java.io.PrintStream;

/**
 * The connection to a program run for debugging. The stand-in runtime opens no debugging session,
 * so every operation says so.
 */
public class RemoteDebuggerInvoker implements IDebuggerInvokerExtension, IDebuggerInvokerExtension2 {

	static UnsupportedOperationException noSession() {
		return new UnsupportedOperationException("stand-in: remote debugging session");
	}

	public IDebugResponse invokeRemote(String host, int port, int attempts, boolean waitResponse,
			PrintStream out) {
		throw noSession();
	}

	public IDebugResponse getResponse() {
		throw noSession();
	}

	public IDebugResponse getResponse(int timeout) {
		throw noSession();
	}

	public IDebugCommand parseCommand(int command, IDebugTM tm) {
		throw noSession();
	}

	public IDebugResponse processCommand(String command) {
		throw noSession();
	}

	public IDebugResponse processCommand(IDebugCommand command) {
		throw noSession();
	}

	public void setCheckFileOfBreakpoints(boolean check) {
		throw noSession();
	}

	public void putInput(String input) {
		throw noSession();
	}

	public void suspend() {
		throw noSession();
	}

	public boolean isRunning() {
		throw noSession();
	}

	public void exitDebug() {
		throw noSession();
	}

	public String getRemoteEncoding() {
		throw noSession();
	}
}
