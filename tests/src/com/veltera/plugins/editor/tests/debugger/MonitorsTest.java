/*
 * Sets monitors on WS-B from an editor selection and on WS-A from the Variables view, then checks
 * that a change of WS-A stops the program, that a monitor can be disabled, and that removing all
 * monitors lets the program run to its end. Monitors are looked up again through the breakpoint
 * manager, and commandTaken follows each new one so it reaches the target before the next command
 * overwrites it.
 */
package com.veltera.plugins.editor.tests.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.ui.IViewPart;
import org.junit.Test;

import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.tests.TestProjects;

/** Monitors stop the running program when their data item changes. */
public class MonitorsTest extends SessionFixture {

	/**
	 * Answers the debug model's watchpoint for the named data item, or null when there is none.
	 */
	private VelteraWatchpoint monitor(String name) {
		for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("VelteraDebugModel"))
			if (b instanceof VelteraWatchpoint && name.equals(((VelteraWatchpoint) b).getVariableName()))
				return (VelteraWatchpoint) b;
		return null;
	}

	@Test
	public void monitorsStopTheProgramWhenTheirDataItemChanges() throws Exception {
		start();
		analyse();
		page().activate(editor);
		select(13, "WS-B");
		execute("com.veltera.plugins.editor.commands.toggleWatchpoint", null);
		VelteraWatchpoint b = monitor("WS-B");
		assertEquals(8, b.getLineNumber());
		commandTaken();

		// monitor an entry of the Variables view
		whenDialogOpens("Set Monitor", s -> {});
		// With no fill the Set Monitor dialog is accepted as it opens; the variable passed is the
		// first child of the Current Variables root, WS-A.
		execute("com.veltera.plugins.editor.commands.addMonitorOnVariable",
				target.getVariables()[0].getValue().getVariables()[0]);
		VelteraWatchpoint a = monitor("WS-A");
		assertEquals(6, a.getLineNumber());
		commandTaken();

		closeNextMessageBox(); // the warning that WS-A changed
		execute("com.veltera.plugins.editor.commands.continue", null);
		stoppedAt(13);
		assertEquals("PROG.WS-A = BYE  ", a.toString());

		whenDialogOpens("Monitor", s -> click(TestProjects.button(s, "Enabled")));
		execute("com.veltera.plugins.editor.commands.modifyMonitor", b);
		assertFalse(b.isEnabled());

		IViewPart view = page().showView("org.eclipse.debug.ui.BreakpointView");
		((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager()
				.find("com.veltera.plugins.editor.actions.RemoveAllMonAction")).getAction().run();
		TestProjects.waitFor(20, () -> target.processCommand("thread main").getMonitors().length == 0);
		execute("com.veltera.plugins.editor.commands.continue", null);
		TestProjects.waitFor(20, () -> launch.isTerminated());
	}
}
