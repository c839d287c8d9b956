/* Stand-in for the vendor's debugger commands (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

import com.veltera.interfaces.debugger.IVarName;
import com.veltera.interfaces.debugger.IVariableCommand;

/**
 * A command for the debugged program with its number, sent as a request: a verb and its
 * arguments, as DebugSession reads them; a display command also has the variable it names.
 */
public class Command implements IVariableCommand {

	private final int id;
	private final IVarName varName;
	public final String[] request;

	public Command(int id, String... request) {
		this(id, null, request);
	}

	public Command(int id, IVarName varName, String... request) {
		this.id = id;
		this.varName = varName;
		this.request = request;
	}

	public int getId() {
		return id;
	}

	public IVarName getVarName() {
		return varName;
	}
}
