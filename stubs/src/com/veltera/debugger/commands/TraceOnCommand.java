/* Stand-in for the vendor's debugger command (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

import com.veltera.interfaces.debugger.IDebugCommand;

/**
 * Starts tracing at a level, into a file or, with a null file, to the program's output.
 */
public class TraceOnCommand implements IDebugCommand {

	public static final int ID = 32;

	public final int level;
	public final String traceFile;

	public TraceOnCommand(int level, String traceFile) {
		this.level = level;
		this.traceFile = traceFile;
	}

	public int getId() {
		return ID;
	}
}
