package com.veltera.plugins.editor.debug;

/**
 * Gives the line and the file a "break" command names for a breakpoint. VelteraDebugTarget
 * obtains it as its adapter (see DebugHelperAdapterFactory).
 */
public interface IDebugHelper {

	/**
	 * The 1-based line, or 0 or less when the breakpoint is on a paragraph without one.
	 */
	public int getLineNumber(VelteraBreakpoint breakpoint);

	public String getFileName(VelteraBreakpoint breakpoint);

}
