/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

import java.io.File;

/**
 * The debugger: makes the invoker that talks to a debugged program, and the commands, names and
 * listings the plug-in hands to it.
 */
public interface IDebugger {
	IDebuggerInvoker newDebuggerInvoker();
	IDebugTM newDebugTM(String text, int mode);
	Object newVarName(IDebugTM tm) throws Exception;
	IVarValue parseVarValue(String value);
	File newFilename(String filename);
	IListing newListing(IFileLoader loader, String[] copyfiles, File sourcefile, int sourceFormat,
			String encoding, boolean expandCopies);
	IDebugCommand newGetInfoCommand(int infoType, String programName);
	IDebugCommand newGetVariablesCommand(IVarName varname, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int startArrayIndex, int maxTextLength);
	IDebugCommand newGetVariablesCommand(IVarName[] varnames, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int startArrayIndex, int maxTextLength);
	IDebugCommand newTraceOnCommand(int level, String traceFile);
	IDebugCommand newTraceOffCommand();
}
