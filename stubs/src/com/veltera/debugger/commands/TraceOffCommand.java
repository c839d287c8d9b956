/* Stand-in for the vendor's debugger command (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

/**
 * Stops tracing.
 */
public class TraceOffCommand extends Command {

	public TraceOffCommand() {
		super(18, "untrace");
	}
}
