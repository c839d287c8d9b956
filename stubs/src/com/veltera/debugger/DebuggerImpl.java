/* Stand-in for the vendor's debugger (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.debugger.commands.Command;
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
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	/**
	 * Reads a value as the program's session writes it in a variables answer: "TYPE,OCCURS,TEXT".
	 */
	public IVarValue parseVarValue(String value) {
		String[] parts = value.split(",", 3);
		Map<String, Object> m = new HashMap<>();
		m.put("type", Integer.valueOf(parts[0]));
		m.put("occurs", Integer.valueOf(parts[1]));
		m.put("text", parts[2]);
		return new Record(m, null);
	}

	public File newFilename(String filename) {
		return new File(filename);
	}

	/**
	 * The source as the program's debug information names it, found through the loader or else
	 * where it was compiled; listing lines are its lines, counted from 0. Lines of copy files
	 * (file index above 0) have no listing line.
	 */
	public IListing newListing(IFileLoader loader, String[] copyfiles, File sourcefile,
			int sourceFormat, String encoding, boolean expandCopies) {
		String path = loader.getAbsolutePath(sourcefile.getName());
		List<String> read;
		try {
			read = Files.readAllLines(new File(path != null ? path : sourcefile.getPath()).toPath(),
					encoding != null ? Charset.forName(encoding) : Charset.defaultCharset());
		} catch (IOException e) {
			read = new ArrayList<>();
		}
		String[] lines = read.toArray(new String[0]);
		return new IListing() {
			public String[] getLines() {
				return lines;
			}

			public int getLength() {
				return lines.length;
			}

			public int toListingLine(int line, int fileIndex) {
				return fileIndex == 0 ? line - 1 : -1;
			}

			public int[] toCobolLine(int listingLine) {
				return listingLine >= 0 && listingLine < lines.length ? new int[] {listingLine + 1, 0} : null;
			}
		};
	}

	public IDebugCommand newGetInfoCommand(int infoType, String programName) {
		return new Command(30, "info", programName);
	}

	/**
	 * Asks for one variable: the answer's root is that variable, with its items as children.
	 */
	public IDebugCommand newGetVariablesCommand(IVarName varname, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int startArrayIndex, int maxTextLength) {
		return new Command(5, "vars", "items", varname.getFullName(), "");
	}

	public IDebugCommand newGetVariablesCommand(IVarName[] varnames, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int startArrayIndex, int maxTextLength) {
		return newGetVariablesCommand(varnames, new String[varnames.length], maxHexDumpLength,
				hexDumpStartOffset, maxArrayLength, startArrayIndex, maxTextLength);
	}

	/**
	 * Asks for variables, each in its module (null: the current one): the answer's root has one
	 * child per variable.
	 */
	public IDebugCommand newGetVariablesCommand(IVarName[] varnames, String[] moduleNames,
			int maxHexDumpLength, int hexDumpStartOffset, int maxArrayLength, int startArrayIndex,
			int maxTextLength) {
		String[] request = new String[2 + 2 * varnames.length];
		request[0] = "vars";
		request[1] = "list";
		for (int i = 0; i < varnames.length; i++) {
			request[2 + 2 * i] = varnames[i].getFullName();
			request[3 + 2 * i] = i < moduleNames.length && moduleNames[i] != null ? moduleNames[i] : "";
		}
		return new Command(5, request);
	}

	public IDebugCommand newTraceOnCommand(int level, String traceFile) {
		return new TraceOnCommand(level, traceFile);
	}

	public IDebugCommand newTraceOffCommand() {
		return new TraceOffCommand();
	}

	public IDebugCommand newSetRedirectStreamsCommand(boolean redirect) {
		return new Command(31, "redirect", String.valueOf(redirect));
	}
}
