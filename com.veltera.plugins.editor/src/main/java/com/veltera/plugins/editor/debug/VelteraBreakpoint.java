package com.veltera.plugins.editor.debug;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;
import org.eclipse.ui.IEditorPart;

/**
 * A breakpoint on a source line, on a paragraph (with the line the debug information gives it,
 * or 0), on a program or on a method, optionally with a condition: a variable or an environment
 * name. On a workspace file its marker is persistent; on other sources it is a BreakpointMarker.
 */
public class VelteraBreakpoint extends LineBreakpoint {

	public static final String PROGRAM_NAME = "programname";
	public static final String PROGRAM = "program";

	private IStorage storage;

	/**
	 * Used by the breakpoint manager to restore a breakpoint from its marker.
	 */
	public VelteraBreakpoint() {
	}

	/**
	 * programName names the program a program breakpoint stops in; program is the program the
	 * source belongs to. lineNumber is 1-based.
	 */
	public VelteraBreakpoint(final IStorage storage, final int lineNumber,
			final String paragraphName, final String methodName, final String programName,
			final String program, final IEditorPart editor) throws CoreException {
		this.storage = storage;
		IWorkspaceRunnable wr = monitor -> {
			IMarker ma;
			BreakpointMarker m = null;
			if (storage instanceof IFile)
				ma = ((IFile) storage).createMarker(VelteraDebugTarget.ISBREAKPOINT_MARKER_TYPE);
			else
				ma = m = new BreakpointMarker(VelteraDebugTarget.ISBREAKPOINT_MARKER_TYPE);
			setMarker(ma);
			ma.setAttribute(IBreakpoint.ID, getModelIdentifier());
			setEnabled(true);
			ma.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			ma.setAttribute(VelteraWatchpoint.PARAGRAPH_NAME, paragraphName);
			ma.setAttribute(VelteraWatchpoint.METHOD_NAME, methodName);
			ma.setAttribute(PROGRAM_NAME, programName);
			ma.setAttribute(PROGRAM, program);
			if (m != null) {
				m.setBreakpoint(this);
				m.setEditor(editor);
			}
		};
		run(storage instanceof IFile ? getMarkerRule((IFile) storage) : null, wr);
	}

	public String getModelIdentifier() {
		return "VelteraDebugModel";
	}

	public int getLineNumber() {
		return getMarker().getAttribute(IMarker.LINE_NUMBER, 0);
	}

	public String getParagraphName() {
		return getMarker().getAttribute(VelteraWatchpoint.PARAGRAPH_NAME, null);
	}

	public String getMethodName() {
		return getMarker().getAttribute(VelteraWatchpoint.METHOD_NAME, null);
	}

	public String getProgramName() {
		return getMarker().getAttribute(PROGRAM_NAME, null);
	}

	public String getProgram() {
		return getMarker().getAttribute(PROGRAM, null);
	}

	public String getVariableName() {
		return getMarker().getAttribute(VelteraWatchpoint.VAR_NAME, null);
	}

	public void setVariableName(String name) throws CoreException {
		getMarker().setAttribute(VelteraWatchpoint.VAR_NAME, name);
	}

	public String getEnvName() {
		return getMarker().getAttribute(VelteraWatchpoint.ENV_NAME, null);
	}

	public void setEnvName(String name) throws CoreException {
		getMarker().setAttribute(VelteraWatchpoint.ENV_NAME, name);
	}

	public void setPropertyName(String name) throws CoreException {
		getMarker().setAttribute(VelteraWatchpoint.PROPERTY_NAME, name);
	}

	public boolean isHexadecimal() {
		return getMarker().getAttribute(VelteraWatchpoint.HEXADECIMAL, false);
	}

	public void setHexadecimal(boolean b) throws CoreException {
		getMarker().setAttribute(VelteraWatchpoint.HEXADECIMAL, b);
	}

	/**
	 * The source, or null for a breakpoint without one (program, method).
	 */
	public IStorage getStorage() {
		if (storage != null)
			return storage;
		IResource res = getMarker().getResource();
		return res instanceof IFile ? (IFile) res : null;
	}

	/**
	 * The source as the breakpoint dialog shows it: its full path, or "" without a source.
	 */
	public String getStorageName() {
		IStorage s = getStorage();
		return s != null ? s.getFullPath().toString() : "";
	}

	/**
	 * The source file as the debugger names it: the file system path of a workspace file, the
	 * full path of other sources, or "" without a source.
	 */
	public String getFilename() {
		IStorage s = getStorage();
		if (s instanceof IFile)
			return ((IFile) s).getLocation().toOSString();
		return s != null ? s.getFullPath().toOSString() : "";
	}

	/**
	 * Whether this breakpoint is on the given 1-based line of the given source.
	 */
	public boolean equals(IStorage storage, int lineNumber) {
		return storage != null && storage.equals(getStorage()) && lineNumber == getLineNumber();
	}

	/**
	 * The label of the Breakpoints view, for example "/P/src/PROG.cbl [line: 25] when WS-A",
	 * "MAIN-PARA - /P/src/PROG.cbl [line: 12]", "program PROG" or "method M".
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		if (getProgramName() != null) {
			b.append("program ").append(getProgramName());
		} else if (getMethodName() != null) {
			b.append("method ").append(getMethodName());
		} else {
			if (getParagraphName() != null)
				b.append(getParagraphName()).append(" - ");
			b.append(getStorageName()).append(" [line: ").append(getLineNumber()).append("]");
		}
		String cond = getEnvName() != null ? "env::" + getEnvName() : getVariableName();
		if (cond != null)
			b.append(" when ").append(cond);
		return b.toString();
	}

}
