/* Stand-in for the vendor's debugger (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.debugger.commands.GetInfoCommand;
import com.veltera.debugger.commands.GetVariablesCommand;
import com.veltera.debugger.commands.SetRedirectStreamsCommand;
import com.veltera.debugger.commands.TraceOffCommand;
import com.veltera.debugger.commands.TraceOnCommand;
import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IDebugTM;
import com.veltera.interfaces.debugger.IDebuggerExtension5;
import com.veltera.interfaces.debugger.IDebuggerExtension7;
import com.veltera.interfaces.debugger.IDebuggerInvoker;
import com.veltera.interfaces.debugger.IFileLoader;
import com.veltera.interfaces.debugger.IListing;
import com.veltera.interfaces.debugger.IVarName;
import com.veltera.interfaces.debugger.IVarValue;

import java.io.File;

/**
 * Makes the invoker, token managers, variable names and commands of a debugging session. Created
 * by name by the plug-in's Factory.
 */
public class DebuggerImpl implements IDebuggerExtension5, IDebuggerExtension7 {

	public IDebuggerInvoker newDebuggerInvoker() {
		return new RemoteDebuggerInvoker();
	}

	public IDebugTM newDebugTM(String text, int mode) {
		return new DebugTM(text);
	}

	public Object newVarName(IDebugTM tm) {
		return new VarName(tm);
	}

	public IVarValue parseVarValue(String value) {
		throw RemoteDebuggerInvoker.noSession();
	}

	public File newFilename(String filename) {
		return new File(filename);
	}

	public IListing newListing(IFileLoader loader, String[] copyfiles, File sourcefile,
			int sourceFormat, String encoding, boolean expandCopies) {
		throw new UnsupportedOperationException("stand-in: program listing");
	}

	public IDebugCommand newGetInfoCommand(int infoType, String programName) {
		return new GetInfoCommand(infoType, programName);
	}

	public IDebugCommand newGetVariablesCommand(IVarName varname, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int startArrayIndex, int maxTextLength) {
		return newGetVariablesCommand(new IVarName[] {varname}, null, maxHexDumpLength,
				hexDumpStartOffset, maxArrayLength, startArrayIndex, maxTextLength);
	}

	public IDebugCommand newGetVariablesCommand(IVarName[] varnames, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int startArrayIndex, int maxTextLength) {
		return newGetVariablesCommand(varnames, null, maxHexDumpLength, hexDumpStartOffset,
				maxArrayLength, startArrayIndex, maxTextLength);
	}

	public IDebugCommand newGetVariablesCommand(IVarName[] varnames, String[] moduleNames,
			int maxHexDumpLength, int hexDumpStartOffset, int maxArrayLength, int startArrayIndex,
			int maxTextLength) {
		return new GetVariablesCommand(varnames, moduleNames, maxHexDumpLength, hexDumpStartOffset,
				maxArrayLength, startArrayIndex, maxTextLength);
	}

	public IDebugCommand newTraceOnCommand(int level, String traceFile) {
		return new TraceOnCommand(level, traceFile);
	}

	public IDebugCommand newTraceOffCommand() {
		return new TraceOffCommand();
	}

	public IDebugCommand newSetRedirectStreamsCommand(boolean redirect) {
		return new SetRedirectStreamsCommand(redirect);
	}
}
