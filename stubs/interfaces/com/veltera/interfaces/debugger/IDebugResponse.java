/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * The debugging session's answer to a command or a stop.
 */
public interface IDebugResponse {
	int getReturnCode();
	String getMessage();
	int getLastCmd();
	IThreadObject[] getThreads();
	IThreadObject getCurrentThread();
	String getLastFile();
	int getLastFileIndex();
	String getLastProgram();
	String getLastClass();
	int getLine();
	String getOldProgram();
	int getOldLine();
	int getOldFileIndex();
	IDebugInfo getInfo();
	String getVarName();
	String getVarValue();
	ITree getTree();
	IWatch[] getMonitors();
}
