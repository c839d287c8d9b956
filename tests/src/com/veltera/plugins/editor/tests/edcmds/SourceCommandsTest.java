/*
 * Tests the editor's source commands by opening one fixed COBOL program in a fresh project for
 * each test and checking the document line by line after each command. A test selects whole lines
 * with select, runs a command whose id is CMD plus a suffix through run, and reads lines back with
 * line. The editor, document and project are shared fields that setUp fills and tearDown disposes,
 * so every test starts from PROGRAM unchanged. The sequence-number cases call answerSequenceDialog
 * before run, because the command call blocks while its dialog is open and the dialog can only be
 * answered from a timer on the UI thread.
 */
package com.veltera.plugins.editor.tests.edcmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.menus.IMenuService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.actions.ExpandTabsToSpacesAction;
import com.veltera.plugins.editor.tests.TestProjects;

/** The source commands of the COBOL editor. */
public class SourceCommandsTest {
	/**
	 * Prefix of every command id; run appends a suffix such as "toggleComment" to it.
	 */
	private static final String CMD = "com.veltera.plugins.editor.commands.";
	private static final String PROGRAM = "000100 IDENTIFICATION DIVISION.\n"
			+ "000200 PROGRAM-ID. DEMO.\n"
			+ "000300 PROCEDURE DIVISION.\n"
			+ "000400 MAIN-PARA.\n"
			+ "000500     move 1 to ws-count\n"
			+ "000600     if ws-count > 0\n"
			+ "000700     display \"positive\"\n"
			+ "000800     end-if\n"
			+ "000900\tSTOP RUN.\n";
	private IProject project;
	private VelteraEditor editor;
	private IDocument doc;

	@Before
	public void setUp() throws Exception {
		project = TestProjects.velteraProject("EdCmdsSource");
		// The explicit editor id makes the VelteraEditor cast hold whatever editor the file's name
		// would otherwise select.
		editor = (VelteraEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				TestProjects.file(project, "prog.cbl", PROGRAM), VelteraEditor.ID);
		// This is the viewer's own document, so command edits show up here and doc.set replaces
		// the editor's text.
		doc = editor.getViewer().getDocument();
	}

	@After
	public void tearDown() throws Exception {
		// false closes without saving, so no test edit is written before the project is deleted.
		editor.getSite().getPage().closeAllEditors(false);
		project.delete(true, true, null);
	}

	@Test
	public void commentCommandsMarkTheSelectedLinesAsTheSourceFormatWants() throws Exception {
		select(4, 5);
		run("toggleComment");
		// In the format the editor opens with, the marker goes in front of the whole line,
		// sequence number included.
		assertEquals("*>000500     move 1 to ws-count", line(4));
		assertEquals("*>000600     if ws-count > 0", line(5));
		// a selection not wholly commented is commented once more, a wholly commented one opened
		select(4, 6);
		run("toggleComment");
		assertEquals("*>*>000500     move 1 to ws-count", line(4));
		assertEquals("*>000700     display \"positive\"", line(6));
		select(4, 6);
		run("toggleComment");
		assertEquals("*>000500     move 1 to ws-count", line(4));
		assertEquals("000700     display \"positive\"", line(6));
		// ANSI: the indicator column 7
		editor.setSourceFormatAnsi();
		// In ANSI format addComment puts '*' right after the six-character sequence area, and
		// removeComment takes it out again.
		select(6, 6);
		run("addComment");
		assertEquals("000700*     display \"positive\"", line(6));
		run("removeComment");
		assertEquals("000700     display \"positive\"", line(6));
	}

	@Test
	public void commentCommandsOnTheLastLineAddNoLineBreak() throws Exception {
		// No trailing line break: toggling the last line twice must return exactly this text, with
		// no newline added.
		String text = "000100 IDENTIFICATION DIVISION.\n000200 PROGRAM-ID. DEMO.";
		doc.set(text);
		select(1, 1);
		run("toggleComment");
		run("toggleComment");
		assertEquals(text, doc.get());
		doc.set("000100 IDENTIFICATION DIVISION.\n*>000200 PROGRAM-ID. DEMO.");
		select(1, 1);
		run("removeComment");
		assertEquals(text, doc.get());
	}

	@Test
	public void caseCommandsRewriteOnlyTheSelectedText() throws Exception {
		// Offset 11 skips "000500" and five spaces, so the 18 characters that follow are exactly
		// "move 1 to ws-count".
		int start = doc.getLineOffset(4) + 11;
		String[][] steps = { { "textUpperCase", "MOVE 1 TO WS-COUNT" }, { "textCapitalize", "Move 1 To Ws-Count" },
				{ "textLowerCase", "move 1 to ws-count" } };
		for (String[] step : steps) {
			// The selection is set again for each step, so each command gets the same 18
			// characters.
			editor.getSelectionProvider().setSelection(new TextSelection(start, 18));
			run(step[0]);
			assertEquals("000500     " + step[1], line(4));
		}
		// nothing selected: nothing changes
		editor.getSelectionProvider().setSelection(new TextSelection(start, 0));
		run("textUpperCase");
		assertEquals("000500     move 1 to ws-count", line(4));
	}

	@Test
	public void correctIndentationIndentsTheBodyUnderItsOpeningStatement() throws Exception {
		// the verb analysis ends at the licence refusal; the indentation found from the tokens remains
		editor.setSourceFormatAnsi();
		select(5, 7);
		run("textCorrectIndentation");
		assertEquals("000600     if ws-count > 0", line(5));
		// Only the body moves, by one editor.getTabSpaces() past the column of the if; the if and
		// the end-if keep theirs.
		assertEquals("000700     " + editor.getTabSpaces() + "display \"positive\"", line(6));
		assertEquals("000800     end-if", line(7));
	}

	@Test
	public void findScopeEndsAtTheLicenceRefusal() throws Exception {
		// Offset 12 is one character past "000700" and its five spaces, so the caret sits inside
		// the word "display".
		editor.getSelectionProvider().setSelection(new TextSelection(doc.getLineOffset(6) + 12, 0));
		run("findScope");
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		// The selection is unchanged: an empty caret at the same offset.
		assertEquals(doc.getLineOffset(6) + 12, selection.getOffset());
		assertEquals(0, selection.getLength());
	}

	@Test
	public void sequenceNumbersRenumberOrClearTheChosenLines() throws Exception {
		editor.setSourceFormatAnsi();
		select(4, 5);
		answerSequenceDialog("make_lbl", "selection_lbl", "10", "10");
		run("sequenceNumber");
		assertEquals("000010     move 1 to ws-count", line(4));
		assertEquals("000020     if ws-count > 0", line(5));
		assertEquals("000700     display \"positive\"", line(6));
		answerSequenceDialog("clear_lbl", "lines_lbl", "1", "1", "1", "2");
		run("sequenceNumber");
		assertEquals("       IDENTIFICATION DIVISION.", line(0));
		assertEquals("       PROGRAM-ID. DEMO.", line(1));
		assertEquals("000300 PROCEDURE DIVISION.", line(2));
		// numbers stay within six digits
		answerSequenceDialog("make_lbl", "all_lbl", "999998", "1");
		run("sequenceNumber");
		assertEquals("999999 PROGRAM-ID. DEMO.", line(1));
		assertEquals("000000 PROCEDURE DIVISION.", line(2));
		// folded lines are numbered in place too
		editor.addCustomFolding(new Position(0, doc.getLineOffset(3)));
		editor.getViewer().getProjectionAnnotationModel().collapseAll(0, doc.getLength());
		answerSequenceDialog("make_lbl", "all_lbl", "1", "1");
		run("sequenceNumber");
		assertEquals("000002 PROGRAM-ID. DEMO.", line(1));
		assertEquals("000005     move 1 to ws-count", line(4));
	}

	@Test
	public void sourceFormatMenuShowsAndSwitchesTheEditorFormat() throws Exception {
		MenuManager popup = new MenuManager();
		// The menu service places its contributions after this group, as the location
		// "popup:#TextEditorContext?after=additions" asks.
		popup.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		editor.getSite().getService(IMenuService.class).populateContributionManager(popup,
				"popup:#TextEditorContext?after=additions");
		// The format items sit two menus deep: the source submenu, then the source-format submenu
		// inside it.
		IContributionManager formats = (IContributionManager) ((IContributionManager) popup
				.find("com.veltera.plugins.editor.menus.editor.source")).find("com.veltera.plugins.editor.menus.sourceFormat");
		Menu menu = new Menu(editor.getSite().getShell(), SWT.POP_UP);
		// The dynamic item fills a real SWT menu, so its items can be counted and clicked.
		formats.find("com.veltera.plugins.editor.menus.sourceFormat.items").fill(menu, 0);
		assertEquals(6, menu.getItemCount());
		// Six format items, of which only the first, the format the editor opens with, is checked.
		assertTrue(menu.getItem(0).getSelection());
		MenuItem ansi = menu.getItem(1);
		// Setting the selection sends no event, so the item is checked first and then sent
		// Selection, as a click would be.
		ansi.setSelection(true);
		ansi.notifyListeners(SWT.Selection, new Event());
		// Choosing the second item sets the editor's format to 1.
		assertEquals(1, editor.getFormat());
		menu.dispose();
		popup.dispose();
	}

	@Test
	public void expandTabsReplacesEveryTabWithTabWidthSpaces() throws Exception {
		// folded lines keep their text
		editor.addCustomFolding(new Position(0, doc.getLineOffset(3)));
		editor.getViewer().getProjectionAnnotationModel().collapseAll(0, doc.getLength());
		// The action is taken from the editor's own action registry and run directly, not through
		// a command id.
		editor.getAction(ExpandTabsToSpacesAction.ID).run();
		assertEquals("000900" + editor.getTabSpaces() + "STOP RUN.", line(8));
		assertEquals(PROGRAM.replace("\t", editor.getTabSpaces()), doc.get());
	}

	private void run(String command) throws Exception {
		// a closed dialog leaves no active shell when no window manager runs
		editor.getSite().getShell().forceActive();
		// Dispatches every pending UI event first, so the activation above has taken effect before
		// the handler looks for the active editor.
		while (Display.getCurrent().readAndDispatch()) {
		}
		// No trigger event is passed; the call returns only after the handler does, so a dialog it
		// opens runs its own event loop, where answerSequenceDialog's timer fires.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(CMD + command, null);
	}

	private void select(int first, int last) throws BadLocationException {
		// The selection runs from the start of the first line to the end of the last, without its
		// line break; select(4, 5) covers "000500..." through "...ws-count > 0".
		IRegion end = doc.getLineInformation(last);
		editor.getSelectionProvider().setSelection(
				new TextSelection(doc.getLineOffset(first), end.getOffset() + end.getLength() - doc.getLineOffset(first)));
	}

	private String line(int n) throws BadLocationException {
		IRegion r = doc.getLineInformation(n);
		// The text of line n without its line delimiter.
		return doc.get(r.getOffset(), r.getLength());
	}

	/**
	 * Once the sequence-number dialog is open, chooses the action and range radios, fills the
	 * fields (start, interval, from, to) and presses OK.
	 */
	private static void answerSequenceDialog(String action, String range, String... fields) {
		// Display.getCurrent is only non-null on the UI thread, and the timer below runs on this
		// display.
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// The dialog is found by its title, the resource string for the
					// sequence-number action.
					if (shell.isVisible() && IsresourceBundle.getString("sequenceNumberAction.label").equals(shell.getText())) {
						List<Control> controls = new ArrayList<>();
						// Controls are listed depth-first in child order, so the text fields are
						// met, and filled from fields, in the order they appear in the dialog.
						collect(shell, controls);
						int t = 0;
						Button ok = null;
						for (Control c : controls) {
							if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0) {
								String text = ((Button) c).getText();
								((Button) c).setSelection(text.equals(IsresourceBundle.getString(action))
										|| text.equals(IsresourceBundle.getString(range)));
							} else if (c instanceof Button && IDialogConstants.OK_LABEL.equals(((Button) c).getText())) {
								ok = (Button) c;
							} else if (c instanceof Text && t < fields.length) {
								((Text) c).setText(fields[t++]);
							}
						}
						// Pressing OK by event closes the dialog and lets the blocked command call
						// return.
						ok.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				// The dialog is not open yet, so the same runnable checks again in 100 ms.
				display.timerExec(100, this);
			}
		});
	}

	private static void collect(Composite parent, List<Control> controls) {
		// Adds each child before its own descendants, a pre-order walk of the whole widget tree.
		for (Control c : parent.getChildren()) {
			controls.add(c);
			if (c instanceof Composite) {
				collect((Composite) c, controls);
			}
		}
	}
}
