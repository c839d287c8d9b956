/* Stand-in for the vendor's debugger response (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugInfo;
import com.veltera.interfaces.debugger.IDebugResponseExtension2;
import com.veltera.interfaces.debugger.IThreadObject;
import com.veltera.interfaces.debugger.ITree;
import com.veltera.interfaces.debugger.IWatch;

/**
 * The answer of a debugging session to a command or a stop: a return code and a message, filled
 * in by the session with where the program stopped and what the command displayed.
 */
public class DebugResponse implements IDebugResponseExtension2 {

	private final int returnCode;
	private final String message;
	int lastCmd = -1;
	IThreadObject[] threads;
	IThreadObject currentThread;
	String lastFile;
	int lastFileIndex;
	String lastProgram;
	String lastClass;
	int line;
	String oldProgram;
	int oldLine;
	int oldFileIndex;
	IDebugInfo info;
	String varName;
	String varValue;
	ITree tree;
	IWatch[] monitors;
	int firstBlockMode;

	public DebugResponse(int returnCode, String message) {
		this.returnCode = returnCode;
		this.message = message;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getMessage() {
		return message;
	}

	public int getLastCmd() {
		return lastCmd;
	}

	public IThreadObject[] getThreads() {
		return threads;
	}

	public IThreadObject getCurrentThread() {
		return currentThread;
	}

	public String getLastFile() {
		return lastFile;
	}

	public int getLastFileIndex() {
		return lastFileIndex;
	}

	public String getLastProgram() {
		return lastProgram;
	}

	public String getLastClass() {
		return lastClass;
	}

	public int getLine() {
		return line;
	}

	public String getOldProgram() {
		return oldProgram;
	}

	public int getOldLine() {
		return oldLine;
	}

	public int getOldFileIndex() {
		return oldFileIndex;
	}

	public IDebugInfo getInfo() {
		return info;
	}

	public String getVarName() {
		return varName;
	}

	public String getVarValue() {
		return varValue;
	}

	public ITree getTree() {
		return tree;
	}

	public IWatch[] getMonitors() {
		return monitors;
	}

	public int getFirstBlockMode() {
		return firstBlockMode;
	}
}
