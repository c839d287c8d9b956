package com.veltera.plugins.editor.tests.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraBreakpoint;
import com.veltera.plugins.editor.tests.TestProjects;

/** Debugging a program: start, steps, run and jump to a line, stack and source, end. */
public class DebugSessionTest extends SessionFixture {

	@Test
	public void debugAProgramStepByStepToItsEnd() throws Exception {
		start();
		IStackFrame frame = stoppedAt(11);
		assertEquals("MAIN - PROG (PROG.cbl:11)", frame.toString());
		// The editor showing the stop has the workspace source file itself as input.
		assertEquals(file, editor.getEditorInput().getAdapter(IFile.class));

		execute("com.veltera.plugins.editor.commands.stepOver", null);
		stoppedAt(12);
		execute("com.veltera.plugins.editor.commands.stepInto", null);
		frame = stoppedAt(17);
		assertEquals(2, frame.getThread().getStackFrames().length);
		assertEquals("MAIN - PROG (PROG.cbl:12)", frame.getThread().getStackFrames()[1].toString());
		// a breakpoint set during the session stops the program once the debugger has taken it
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(
				new VelteraBreakpoint(file, 19, null, null, null, null, editor));
		commandTaken();
		execute("com.veltera.plugins.editor.commands.continue", null);
		stoppedAt(19);
		execute("com.veltera.plugins.editor.commands.stepOutParagraph", null);
		frame = stoppedAt(13);
		// The editor is made active so its selection is the one that the line commands and the
		// adapter read.
		page().activate(editor);
		// the platform's Run to Line, through the editor's adapter
		select(14, "");
		((IRunToLineTarget) editor.getAdapter(IRunToLineTarget.class)).runToLine(editor,
				editor.getSelectionProvider().getSelection(), frame);
		stoppedAt(14);
		select(15, "");
		execute("com.veltera.plugins.editor.commands.runToSelectedLine", null);
		stoppedAt(15);
		select(13, "");
		execute("com.veltera.plugins.editor.commands.jumpToSelectedLine", null);
		stoppedAt(13);
		execute("com.veltera.plugins.editor.commands.stepOutProgram", null);
		// Stepping out of the program ends the launch, after which the workbench is expected back
		// in VelteraPerspective.
		TestProjects.waitFor(20, () -> launch.isTerminated());
		TestProjects.waitFor(20, () -> "VelteraPerspective".equals(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getPerspective().getId()));
	}

	/**
	 * Runs the trace command with an event whose widget is the given check item; the test calls it
	 * once to turn tracing on and again to turn it off.
	 */
	private void toggleTrace(ToolItem item) throws Exception {
		Event trigger = new Event();
		trigger.widget = item;
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.veltera.plugins.editor.commands.trace", trigger);
	}

	@Test
	public void traceOnAndOffWritesTheStatementsRunInBetween() throws Exception {
		start();
		File log = project.getLocation().append("trace.log").toFile();
		// A check item on a new toolbar in the editor's shell is the widget handed to the trace
		// command; its toolbar is disposed at the end of the test.
		ToolItem item = new ToolItem(new ToolBar(editor.getSite().getShell(), SWT.NONE), SWT.CHECK);
		// The Start Trace dialog gets 1 in its first text field and the log's path in its second,
		// then OK.
		whenDialogOpens("Start Trace", s -> {
			List<Text> texts = TestProjects.controls(s, Text.class);
			texts.get(0).setText("1");
			texts.get(1).setText(log.getPath());
		});
		toggleTrace(item);
		assertTrue(target.isTracingEnabled());
		execute("com.veltera.plugins.editor.commands.stepOver", null);
		stoppedAt(12);
		toggleTrace(item);
		assertFalse(target.isTracingEnabled());
		execute("com.veltera.plugins.editor.commands.stepOver", null);
		stoppedAt(13);
		assertEquals("PROG MAIN 12\n", Files.readString(log.toPath()));
		item.getParent().dispose();
	}

	@Test
	public void switchingThreadsIsOfferedForAnotherThreadOnly() throws Exception {
		start();
		IThread thread = target.getThreads()[0];
		assertEquals("main", thread.getName());
		// The only thread is already current, so the change-thread command must be disabled for it
		// and the handler service throws NotEnabledException.
		try {
			execute("com.veltera.plugins.editor.commands.changeCurrentThread", thread);
			fail("the current thread cannot be switched to");
		} catch (NotEnabledException e) {
		}
		// the command it sends for another thread is answered with where that thread stopped
		assertEquals("main", target.processCommand("thread main").getCurrentThread().getName());
		assertEquals(19, target.processCommand("thread other").getReturnCode());
	}

	@Test
	public void classInformationOfACompiledProgram() throws Exception {
		// Without a session the class-info command reports on the compiled class file in the
		// plugin console, which is polled for the summary line.
		compile();
		IFile classFile = project.getFile("bin/PROG.class");
		execute("com.veltera.plugins.editor.commands.classInfo", classFile);
		TestProjects.waitFor(20, () -> VelteraEditorPlugin.getDefault().getConsole().getDocument().get()
				.contains("PROG=8 statements, 4 data items, with debug information"));
		// while debugging the program answers
		start();
		// Armed before the command, so a message box the debugger shows during it is closed by
		// Escape instead of blocking the test.
		closeNextMessageBox();
		execute("com.veltera.plugins.editor.commands.classInfo", classFile);
		assertTrue(target.processCommand("display -classinfo").getMessage()
				.startsWith("I PROG=8 statements, 4 data items, with debug information, from "));
	}
}
