/* Stand-in for the vendor's debugger command (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

import com.veltera.interfaces.debugger.IDebugCommand;

/**
 * Asks for the debug information of a program; infoType selects its parts.
 */
public class GetInfoCommand implements IDebugCommand {

	public static final int ID = 30;

	public final int infoType;
	public final String programName;

	public GetInfoCommand(int infoType, String programName) {
		this.infoType = infoType;
		this.programName = programName;
	}

	public int getId() {
		return ID;
	}
}
