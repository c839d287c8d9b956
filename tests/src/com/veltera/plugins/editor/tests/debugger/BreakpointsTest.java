/*
 * Tests breakpoints and monitors of the VelteraDebugModel without running a program, using the
 * file, editor and helpers from SessionFixture. Breakpoints are read back from the platform
 * breakpoint manager and filtered by class. Editor and ruler clicks are simulated by mouse events
 * placed at a line's pixel position. The breakpoint organizer and the restored monitor are created
 * from their extension registrations, the way the debug framework does it, so the plugin.xml
 * entries are tested too.
 */
package com.veltera.plugins.editor.tests.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.IBreakpointOrganizerDelegate;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.debug.VelteraBreakpoint;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.tests.TestProjects;

/** Breakpoints and monitors without a running program: toggling, dialogs, organizer, restore. */
public class BreakpointsTest extends SessionFixture {

	private final IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();

	/**
	 * Keeps only breakpoints of the debug model that are instances of type, so lists of
	 * breakpoints and monitors can be checked separately.
	 */
	private List<IBreakpoint> breakpoints(Class<?> type) {
		List<IBreakpoint> list = new ArrayList<>();
		for (IBreakpoint b : manager.getBreakpoints("VelteraDebugModel"))
			if (type.isInstance(b))
				list.add(b);
		return list;
	}

	/** A click on a line of the editor's text, or of its ruler, with the text at its top. */
	private void clickLine(Control control, int type, int line) {
		// Handles pending UI events first so the editor is laid out and line pixel positions are
		// current.
		while (control.getDisplay().readAndDispatch()) {
		}
		// With the text scrolled to its top, getLinePixel gives the line's position relative to
		// the control, which the event's y needs.
		editor.getViewer().getTextWidget().setTopIndex(0);
		Event e = new Event();
		e.button = 1;
		e.y = editor.getViewer().getTextWidget().getLinePixel(line) + 1;
		control.notifyListeners(type, e);
	}

	/**
	 * Returns the Text right after the given button among its parent's children, or null if the
	 * button is last or not found; a sibling of another kind throws ClassCastException.
	 */
	static Text textAfter(Button label) {
		Control[] siblings = label.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++)
			if (siblings[i] == label)
				return (Text) siblings[i + 1];
		return null;
	}

	@Test
	public void toggleBreakpointsByCommandAndRulerClickOnStatementLinesOnly() throws Exception {
		editor = (VelteraEditor) IDE.openEditor(page(), file, VelteraEditor.ID);
		var text = editor.getViewer().getTextWidget();
		clickLine(text, SWT.MouseDown, 10);
		execute("com.veltera.plugins.editor.commands.toggleBreakpoint", null);
		List<IBreakpoint> set = breakpoints(VelteraBreakpoint.class);
		assertEquals(1, set.size());
		VelteraBreakpoint bp = (VelteraBreakpoint) set.get(0);
		assertEquals(11, bp.getLineNumber());
		assertEquals(file, bp.getMarker().getResource());
		assertEquals(VelteraDebugTarget.ISBREAKPOINT_MARKER_TYPE, bp.getMarker().getType());
		// Shows the workspace path of the file and the one-based line number.
		assertEquals("/DbgSession/source/PROG.cbl [line: 11]", bp.toString());

		// Toggling again on the same line removes the breakpoint.
		execute("com.veltera.plugins.editor.commands.toggleBreakpoint", null);
		assertTrue(breakpoints(VelteraBreakpoint.class).isEmpty());

		// a paragraph header holds no statement
		clickLine(text, SWT.MouseDown, 9);
		execute("com.veltera.plugins.editor.commands.toggleBreakpoint", null);
		assertTrue(breakpoints(VelteraBreakpoint.class).isEmpty());

		IVerticalRulerInfo ruler = (IVerticalRulerInfo) editor.getAdapter(IVerticalRulerInfo.class);
		clickLine(ruler.getControl(), SWT.MouseUp, 11);
		set = breakpoints(VelteraBreakpoint.class);
		assertEquals(1, set.size());
		assertEquals(12, ((VelteraBreakpoint) set.get(0)).getLineNumber());

		// the Breakpoints view groups by the organizer plugin.xml registers
		IBreakpointOrganizerDelegate organizer = null;
		// Finds the organizer by its registered id and creates it from the class attribute.
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.debug.ui.breakpointOrganizers"))
			if ("VelteraBreakpointOrganizer".equals(e.getAttribute("id")))
				organizer = (IBreakpointOrganizerDelegate) e.createExecutableExtension("class");
		VelteraWatchpoint w = new VelteraWatchpoint("WS-A", file, 5, editor);
		assertEquals("Breakpoints", label(organizer.getCategories(set.get(0))[0]));
		assertEquals("Monitors", label(organizer.getCategories(w)[0]));
	}

	/**
	 * The category objects are cast to IWorkbenchAdapter to get their display label.
	 */
	private static String label(Object category) {
		return ((IWorkbenchAdapter) category).getLabel(category);
	}

	@Test
	public void addProgramBreakpointAndModifyABreakpointByDialog() throws Exception {
		// Chooses Line and then Program, so Program ends up selected, and puts the program name in
		// the text after that button.
		whenDialogOpens("Set Program Breakpoint", s -> {
			click(TestProjects.button(s, "Line"));
			Button program = TestProjects.button(s, "Program");
			click(program);
			textAfter(program).setText("PROG");
		});
		execute("com.veltera.plugins.editor.commands.addProgramBreakpoint", null);
		List<IBreakpoint> set = breakpoints(VelteraBreakpoint.class);
		assertEquals(1, set.size());
		VelteraBreakpoint bp = (VelteraBreakpoint) set.get(0);
		assertEquals("PROG", bp.getProgramName());
		// A program breakpoint has no storage, and its text is just the program name.
		assertNull(bp.getStorage());
		assertEquals("program PROG", bp.toString());

		VelteraBreakpoint line = new VelteraBreakpoint(file, 8, null, null, null, null, null);
		manager.addBreakpoint(line);
		// Clicking Enabled unchecks it, and only the breakpoint passed to the command changes; the
		// program breakpoint stays enabled.
		whenDialogOpens("Breakpoint", s -> click(TestProjects.button(s, "Enabled")));
		execute("com.veltera.plugins.editor.commands.modifyBreakpoint", line);
		assertFalse(line.isEnabled());
		assertTrue(bp.isEnabled());
	}

	@Test
	public void savedMonitorIsRestoredFromItsMarker() throws Exception {
		// Made with no editor, as when a saved monitor is restored at start.
		VelteraWatchpoint w = new VelteraWatchpoint("WS-A", file, 5, null);
		// at start the breakpoint manager makes each saved breakpoint anew from its marker: an
		// instance of the class registered for the marker type, given the marker
		IBreakpoint restored = null;
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.debug.core.breakpoints"))
			if (w.getMarker().getType().equals(e.getAttribute("markerType")))
				restored = (IBreakpoint) e.createExecutableExtension("class");
		// The new instance gets all its state from the marker alone.
		restored.setMarker(w.getMarker());
		VelteraWatchpoint r = (VelteraWatchpoint) restored;
		// A separate object that still equals the original, with the variable name and line read
		// back from the marker.
		assertNotSame(w, r);
		assertEquals(w, r);
		assertEquals("WS-A", r.getVariableName());
		assertEquals(5, r.getLineNumber());
		// The text names program and variable, with null as the value in this test.
		assertEquals("PROG.WS-A = null", r.toString());
	}
}
