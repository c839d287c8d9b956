package com.veltera.plugins.editor.tests.debugger;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Debugging a program: start, steps, run and jump to a line, stack and source, end. */
public class DebugSessionTest extends SessionFixture {

	@Test
	public void debugAProgramStepByStepToItsEnd() throws Exception {
		start();
		IStackFrame frame = stoppedAt(11);
		assertEquals("MAIN - PROG (PROG.cbl:11)", frame.toString());
		assertEquals(file, editor.getEditorInput().getAdapter(IFile.class));

		execute("com.veltera.plugins.editor.commands.stepOver", null);
		stoppedAt(12);
		execute("com.veltera.plugins.editor.commands.stepInto", null);
		frame = stoppedAt(17);
		assertEquals(2, frame.getThread().getStackFrames().length);
		assertEquals("MAIN - PROG (PROG.cbl:12)", frame.getThread().getStackFrames()[1].toString());
		execute("com.veltera.plugins.editor.commands.stepOutParagraph", null);
		stoppedAt(13);
		select(15, "");
		execute("com.veltera.plugins.editor.commands.runToSelectedLine", null);
		stoppedAt(15);
		select(13, "");
		execute("com.veltera.plugins.editor.commands.jumpToSelectedLine", null);
		stoppedAt(13);
		execute("com.veltera.plugins.editor.commands.stepOutProgram", null);
		waitUntil(() -> launch.isTerminated());
		waitUntil(() -> "VelteraPerspective".equals(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getPerspective().getId()));
	}
}
