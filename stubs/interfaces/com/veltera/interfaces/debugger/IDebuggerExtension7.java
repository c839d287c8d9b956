/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * Reads variables in the context of a module ("PROG" or "PROG:>METHOD").
 */
public interface IDebuggerExtension7 extends IDebugger {
	IDebugCommand newGetVariablesCommand(IVarName[] varnames, String[] moduleNames,
			int maxHexDumpLength, int hexDumpStartOffset, int maxArrayLength, int startArrayIndex,
			int maxTextLength);
}
