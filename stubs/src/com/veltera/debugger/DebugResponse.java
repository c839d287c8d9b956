/* Stand-in for the vendor's debugger response (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugInfo;
import com.veltera.interfaces.debugger.IDebugResponseExtension2;
import com.veltera.interfaces.debugger.IThreadObject;
import com.veltera.interfaces.debugger.ITree;
import com.veltera.interfaces.debugger.IWatch;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of the debugged program to a command, or the report of a stop: a return code and a
 * message ("E " or "I " and the text), where the program stopped, and what the command displayed.
 * Parts the answer does not have are null.
 */
public class DebugResponse implements IDebugResponseExtension2 {

	private final Record r;

	public DebugResponse(int returnCode, String message) {
		this(new HashMap<String, Object>(Map.of("rc", returnCode, "msg", message)));
	}

	DebugResponse(Map<String, Object> response) {
		r = new Record(response, null);
	}

	private Record part(String key) {
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) r.get(key);
		return m != null ? new Record(m, null) : null;
	}

	private int number(String key, int none) {
		Object v = r.get(key);
		return v != null ? (Integer) v : none;
	}

	public int getReturnCode() {
		return number("rc", 0);
	}

	public String getMessage() {
		return (String) r.get("msg");
	}

	public int getLastCmd() {
		return number("lastCmd", -1);
	}

	public IThreadObject[] getThreads() {
		return r.get("threads") != null ? r.list("threads") : null;
	}

	public IThreadObject getCurrentThread() {
		for (Record t : r.list("threads"))
			if (t.getId() == number("current", -1))
				return t;
		return null;
	}

	public String getLastFile() {
		return (String) r.get("file");
	}

	public int getLastFileIndex() {
		return number("fileIndex", 0);
	}

	public String getLastProgram() {
		return (String) r.get("program");
	}

	public String getLastClass() {
		return (String) r.get("program");
	}

	public int getLine() {
		return number("line", 0);
	}

	public String getOldProgram() {
		return (String) r.get("oldProgram");
	}

	public int getOldLine() {
		return number("oldLine", 0);
	}

	public int getOldFileIndex() {
		return number("oldFileIndex", 0);
	}

	public IDebugInfo getInfo() {
		return part("info");
	}

	public String getVarName() {
		return (String) r.get("varName");
	}

	public String getVarValue() {
		return (String) r.get("varValue");
	}

	public ITree getTree() {
		return part("tree");
	}

	public IWatch[] getMonitors() {
		return r.get("monitors") != null ? r.list("monitors") : null;
	}

	public int getFirstBlockMode() {
		return number("firstBlockMode", 0);
	}

	/**
	 * The encoding of the debugged program's files, told when it is connected.
	 */
	String getEncoding() {
		return (String) r.get("encoding");
	}
}
