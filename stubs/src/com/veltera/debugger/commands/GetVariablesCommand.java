/* Stand-in for the vendor's debugger command (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger.commands;

import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IVarName;

/**
 * Asks for the values of variables, each in its module (null: the current one), within the given
 * limits of hex dump, array and text length.
 */
public class GetVariablesCommand implements IDebugCommand {

	public static final int ID = 31;

	public final IVarName[] varnames;
	public final String[] moduleNames;
	public final int maxHexDumpLength;
	public final int hexDumpStartOffset;
	public final int maxArrayLength;
	public final int startArrayIndex;
	public final int maxTextLength;

	public GetVariablesCommand(IVarName[] varnames, String[] moduleNames, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int startArrayIndex, int maxTextLength) {
		this.varnames = varnames;
		this.moduleNames = moduleNames;
		this.maxHexDumpLength = maxHexDumpLength;
		this.hexDumpStartOffset = hexDumpStartOffset;
		this.maxArrayLength = maxArrayLength;
		this.startArrayIndex = startArrayIndex;
		this.maxTextLength = maxTextLength;
	}

	public int getId() {
		return ID;
	}
}
