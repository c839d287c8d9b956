package com.veltera.plugins.editor.debug;

import java.io.File;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * A paragraph on a thread's stack: where it is (file and 1-based line) and in which program,
 * entry point and method. Frames built only to look up a source have no thread. Variables are
 * the debug target's; stepping goes through the thread, the rest through the target.
 */
public class VelteraStackFrame extends VelteraDebugElement implements IStackFrame, IStepProgram {

	private final String name;
	private final String filename;
	private final int line;
	private final String programName;
	private final String entryPoint;
	private final String methodName;
	private final VelteraThread thread;

	public VelteraStackFrame(String name, String filename, int line, String programName,
			String entryPoint, String methodName, VelteraThread thread, IDebugTarget target,
			ILaunch launch) {
		super(target, launch);
		this.name = name;
		this.filename = filename;
		this.line = line;
		this.programName = programName;
		this.entryPoint = entryPoint;
		this.methodName = methodName;
		this.thread = thread;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * The file name without its folders, for example "PROG.cbl" for "/src/PROG.cbl".
	 */
	public String getBaseFilename() {
		return new File(filename).getName();
	}

	public String getProgramName() {
		return programName;
	}

	public String getMethodName() {
		return methodName;
	}

	public IThread getThread() {
		return thread;
	}

	public IVariable[] getVariables() throws DebugException {
		return ((VelteraDebugTarget) getDebugTarget()).getVariables();
	}

	public boolean hasVariables() throws DebugException {
		return ((VelteraDebugTarget) getDebugTarget()).hasVariables();
	}

	public int getLineNumber() throws DebugException {
		return line;
	}

	public int getCharStart() throws DebugException {
		return -1;
	}

	public int getCharEnd() throws DebugException {
		return -1;
	}

	public String getName() throws DebugException {
		return name;
	}

	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return new IRegisterGroup[0];
	}

	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	public boolean canStepInto() {
		return thread.canStepInto();
	}

	public boolean canStepOver() {
		return thread.canStepOver();
	}

	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	public boolean isStepping() {
		return thread.isStepping();
	}

	public void stepInto() throws DebugException {
		thread.stepInto();
	}

	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	public boolean canStepOutProgram() {
		return thread.canStepOutProgram();
	}

	public void stepOutProgram() {
		thread.stepOutProgram();
	}

	public boolean canResume() {
		return getDebugTarget().canResume();
	}

	public boolean canSuspend() {
		return getDebugTarget().canSuspend();
	}

	public boolean isSuspended() {
		return getDebugTarget().isSuspended();
	}

	public void resume() throws DebugException {
		getDebugTarget().resume();
	}

	public void suspend() throws DebugException {
		getDebugTarget().suspend();
	}

	public boolean canTerminate() {
		return getDebugTarget().canTerminate();
	}

	public boolean isTerminated() {
		return getDebugTarget().isTerminated();
	}

	public void terminate() throws DebugException {
		getDebugTarget().terminate();
	}

	/**
	 * The label of the Debug view, for example "MAIN-PARA of MAIN - PROG (PROG.cbl:25)"; a method
	 * is shown as "PROG:>METHOD" and an entry point in brackets after the program.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		if (name.length() > 0)
			b.append(name).append(" - ");
		b.append(programName);
		if (methodName != null)
			b.append(":>").append(methodName);
		if (entryPoint != null)
			b.append(" [").append(entryPoint).append("]");
		return b.append(" (").append(getBaseFilename()).append(":").append(line).append(")")
				.toString();
	}

}
