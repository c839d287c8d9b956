/* Stand-in for the vendor's debugger command (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

import com.veltera.interfaces.debugger.IDebugCommand;

/**
 * Stops tracing.
 */
public class TraceOffCommand implements IDebugCommand {

	public static final int ID = 33;

	public int getId() {
		return ID;
	}
}
