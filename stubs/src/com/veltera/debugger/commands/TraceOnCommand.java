/* Stand-in for the vendor's debugger command (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

/**
 * Starts tracing at a level, into a file or, with a null file, to the program's output.
 */
public class TraceOnCommand extends Command {

	public TraceOnCommand(int level, String traceFile) {
		super(17, "trace", String.valueOf(level), traceFile);
	}
}
