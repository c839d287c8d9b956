package com.veltera.plugins.editor.tests.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.actions.IVariableValueEditor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.junit.Test;

import com.veltera.plugins.editor.tests.TestProjects;

/** The Variables view of a stopped program, displaying a variable and the quick watch. */
public class VariablesTest extends SessionFixture {

	/**
	 * Renders a variable as name=value, followed, when it has children, by their renderings in
	 * brackets separated by single spaces; setLength drops the space after the last child.
	 * WS-GROUP gives WS-GROUP=HELLO007 [WS-A=HELLO WS-N=007].
	 */
	private static String describe(IVariable v) throws Exception {
		StringBuilder s = new StringBuilder(v.getName() + "=" + v.getValue().getValueString());
		if (v.getValue().hasVariables()) {
			s.append(" [");
			for (IVariable item : v.getValue().getVariables())
				s.append(describe(item)).append(" ");
			s.setLength(s.length() - 1);
			s.append("]");
		}
		return s.toString();
	}

	/**
	 * Creates the value editor registered for VelteraDebugModel at the variable value editor
	 * extension point, or answers null when none is registered.
	 */
	private static IVariableValueEditor valueEditor() throws Exception {
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.debug.ui.variableValueEditors"))
			if ("VelteraDebugModel".equals(e.getAttribute("modelId")))
				return (IVariableValueEditor) e.createExecutableExtension("class");
		return null;
	}

	@Test
	public void variablesViewWatchesEditsAndShowsValuesAsHex() throws Exception {
		start();
		IViewPart view = page().showView("org.eclipse.debug.ui.VariableView");
		IVariable[] roots = target.getVariables();
		assertEquals("Current Variables= [WS-A=HELLO]", describe(roots[0]));

		whenDialogOpens("Add Watched Variable", s -> TestProjects.controls(s, Text.class).get(0).setText("WS-GROUP"));
		execute("com.veltera.plugins.editor.commands.addVariable", null);
		// WS-GROUP is WS-A's HELLO followed by WS-N's 007, VALUE 7 in the three digits of PIC
		// 9(3).
		assertEquals("Watched Variables= [WS-GROUP=HELLO007 [WS-A=HELLO WS-N=007]]", describe(roots[1]));

		IVariable n = roots[1].getValue().getVariables()[0].getValue().getVariables()[1];
		// WS-N, the second child of the watched group, is saved as 42 through the registered
		// editor, so the group then reads HELLO042.
		valueEditor().saveVariable(n, "42", editor.getSite().getShell());
		assertEquals("Watched Variables= [WS-GROUP=HELLO042 [WS-A=HELLO WS-N=042]]", describe(roots[1]));

		// Run twice: the first run shows the group's value as sixteen hexadecimal digits for its
		// eight characters, and the second turns hex display off again.
		execute("com.veltera.plugins.editor.commands.showValuesAsHex", null);
		assertEquals("WS-GROUP=48454C4C4F303432", roots[1].getValue().getVariables()[0].getName() + "="
				+ roots[1].getValue().getVariables()[0].getValue().getValueString());
		execute("com.veltera.plugins.editor.commands.showValuesAsHex", null);

		// Removing the watched group, passed as the selection, leaves Watched Variables with no
		// children.
		execute("com.veltera.plugins.editor.commands.removeVariable", roots[1].getValue().getVariables()[0]);
		assertEquals("Watched Variables=", describe(roots[1]));

		// the view's menu removes all watched variables
		whenDialogOpens("Add Watched Variable", s -> TestProjects.controls(s, Text.class).get(0).setText("WS-B"));
		execute("com.veltera.plugins.editor.commands.addVariable", null);
		assertEquals(1, roots[1].getValue().getVariables().length);
		((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager()
				.find("com.veltera.plugins.editor.actions.RemoveAllVariablesAction")).getAction().run();
		assertEquals("Watched Variables=", describe(roots[1]));
	}

	@Test
	public void displayVariablesByHoverQuickWatchAndDialog() throws Exception {
		start();
		IDocument doc = editor.getViewer().getDocument();
		// getLineOffset counts from zero, so index 10 is DISPLAY WS-A, and the hovered
		// four-character region covers WS-A.
		int offset = doc.getLineOffset(10) + doc.get(doc.getLineOffset(10), 30).indexOf("WS-A");
		String hover = editor.getConfiguration().getTextHover(editor.getViewer(), IDocument.DEFAULT_CONTENT_TYPE)
				.getHoverInfo(editor.getViewer(), new Region(offset, 4));
		assertTrue(hover, hover.endsWith("WS-A = HELLO"));

		// quick watch offers the variables of the caret line and shows a group with its items
		editor.getViewer().getTextWidget().setCaretOffset(offset);
		// Holds what is read inside the dialog, whose code runs in the timer while execute is
		// blocked.
		String[] shown = new String[2];
		whenOpen("Quick Watch", s -> {
			Combo names = TestProjects.controls(s, Combo.class).get(0);
			shown[0] = String.join(",", names.getItems());
			names.setText("WS-GROUP");
			click(TestProjects.button(s, "Refresh"));
			// After Refresh the tree's first item is the group; its second child is WS-N, with the
			// name in column 0 and the value in column 1.
			TreeItem group = TestProjects.controls(s, Tree.class).get(0).getItem(0);
			shown[1] = group.getText(0) + "=" + group.getText(1) + " " + group.getItem(1).getText(0) + "="
					+ group.getItem(1).getText(1);
			click(TestProjects.button(s, "Close"));
		});
		execute("com.veltera.plugins.editor.commands.quickWatch", null);
		// Only WS-A is offered because the caret line names only WS-A.
		assertEquals("WS-A", shown[0]);
		assertEquals("WS-GROUP=HELLO007 WS-N=007", shown[1]);

		// the display dialog sets a value before it displays it
		page().activate(editor);
		select(13, "WS-B");
		// The first two text fields hold the selected item and its program; after Set Value is
		// clicked, ABC goes into the last text field, and whenDialogOpens then presses OK.
		whenDialogOpens("Display Variable", s -> {
			List<Text> texts = TestProjects.controls(s, Text.class);
			shown[0] = texts.get(0).getText() + " in " + texts.get(1).getText();
			click(TestProjects.button(s, "Set Value"));
			texts.get(texts.size() - 1).setText("ABC");
		});
		closeNextMessageBox();
		execute("com.veltera.plugins.editor.commands.displayVariable", null);
		assertEquals("WS-B in PROG", shown[0]);
		// The target pads ABC to WS-B's five places, so the value is trimmed before it is
		// compared.
		assertEquals("ABC", target.processCommand("display WS-B").getVarValue().trim());
	}
}
