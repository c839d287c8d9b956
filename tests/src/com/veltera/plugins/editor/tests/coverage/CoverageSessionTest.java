/*
 * Tests coverage sessions in the running workbench, using the shared CoverageManager singleton,
 * the CoverageView, the plugin's commands and its import wizard. Before and after each test the
 * sessions are cleared, a fresh project with one COBOL source is set up, and the view and an empty
 * temporary file are opened or removed. Sessions are built in memory by session() and handed to
 * the manager. The commands that open modal dialogs are answered by onDialog, which is registered
 * before the blocking command call and acts once the dialog shows. Widgets are found by walking
 * the control tree with controls() and are pressed by firing Selection events at them.
 */
package com.veltera.plugins.editor.tests.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.coverage.CoverageCopyStatement;
import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageParagraph;
import com.veltera.plugins.editor.coverage.CoverageProgram;
import com.veltera.plugins.editor.coverage.CoverageSession;
import com.veltera.plugins.editor.coverage.CoverageStatement;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.views.CoverageView;

/** Coverage sessions are selected, merged, exported and imported. */
public class CoverageSessionTest {
	/**
	 * Prefix joined to each plugin command id passed to executeCommand.
	 */
	private static final String CMD = "com.veltera.plugins.editor.commands.";
	/**
	 * One manager instance serves every test and the view, so sessions left by one test would leak
	 * into the next unless they are cleared.
	 */
	private final CoverageManager manager = CoverageManager.getInstance();
	private IWorkbenchPage page;
	private IHandlerService handlers;
	private CoverageView view;
	private IProject project;
	private File file;

	@Before
	public void setUp() throws Exception {
		// Clears sessions left over from an earlier test, because the singleton outlives each test
		// instance.
		manager.removeAllSessions();
		project = TestProjects.velteraProject("CoverageSessions");
		// The source has to exist in the project so the import can resolve a session's stored path
		// to it.
		TestProjects.file(project, "source/PROG.cbl", "       PROGRAM-ID. PROG.\n");
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		view = (CoverageView) page.showView(CoverageView.ID);
		// Created empty here; only the export command writes to it, which the length check below
		// relies on.
		file = File.createTempFile("session", ".xml");
	}

	@After
	public void tearDown() throws Exception {
		manager.removeAllSessions();
		page.hideView(view);
		project.delete(true, true, null);
		file.delete();
	}

	@Test
	public void exportedSessionsComeBackMergedThroughTheImportWizard() throws Exception {
		CoverageSession older = session("RUN", 1000, "red");
		CoverageSession newer = session("RUN", 2000, "green");
		manager.addSession(older);
		manager.addSession(newer);
		// Registered before executeCommand because the command blocks in the dialog's event loop,
		// and the timer fires inside that loop; the first text field takes the target path.
		onDialog(shell -> {
			texts(shell).get(0).setText(file.getPath());
			pressOk(shell);
		});
		handlers.executeCommand(CMD + "exportCoverageSession", null);
		assertTrue(file.length() > 0);

		// The wizard comes from the import registry by id and is not opened; wizard() only creates
		// its controls, so the test can fill them without blocking.
		WizardDialog dialog = wizard(PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.veltera.plugins.editor.wizards.VelteraCoverageSessionImportWizard").createWizard());
		Composite panel = (Composite) dialog.getCurrentPage().getControl();
		List<Text> texts = texts(panel);
		// The order that controls() walks puts the session name first and the file path second.
		texts.get(0).setText("Nightly");
		texts.get(1).setText(file.getPath());
		Tree tree = trees(panel).get(0);
		// Selects the row whose data is the test project; setSelection fires no event, so the
		// Selection event below tells the page about the choice.
		for (TreeItem item : tree.getItems()) {
			if (item.getData() == project) {
				tree.setSelection(item);
			}
		}
		tree.notifyListeners(SWT.Selection, new Event());
		finish(dialog);

		// The two sessions that were exported stay, and the imported merge of both is added as the
		// third, at index 2, and selected.
		assertEquals(3, manager.getSessionCount());
		CoverageSession imported = manager.getSelectedSession();
		assertSame(manager.getSession(2), imported);
		assertEquals("Nightly", imported.name);
		// Of the two exported timestamps, 1000 and 2000, the merged session keeps 2000.
		assertEquals(2000, imported.timestamp);
		CoverageProgram program = imported.getProgram("PROG");
		// the stored path is resolved to the program of the chosen project
		assertEquals(project.getFile("source/PROG.cbl").getLocation().toString(), program.fileName);
		// covered in either run means covered in the merge
		assertEquals("green", program.getParagraph("P2").color);
		// MAIN is green in both runs and P2 green in the newer, so every statement counts as
		// covered.
		assertEquals(1.0, imported.getStatementCoverageRatio(), 0);
		assertNotNull(view.getStatementColor("PROG", 0, 12));
		assertNull(view.getStatementColor("PROG", 0, 13));
		assertEquals(1, view.getCopyFileIndex("PROG", 0, 5));
		assertEquals(-1, view.getCopyFileIndex("PROG", 0, 10));
	}

	@Test
	public void sessionCommandsSelectAndMergeAndAreEnabledByTheSessionCount() throws Exception {
		// With no sessions, select is disabled; once one session is added, merge is still
		// disabled, so only the second addSession enables it.
		assertNotEnabled("selectCoverageSession");
		CoverageSession first = session("A", 1000, "red");
		CoverageSession second = session("B", 2000, "green");
		// MAIN is now red in the second run and P2 is red in the first, so each paragraph is
		// covered in just one run, and only the merge covers both.
		second.getProgram("PROG").getParagraph("MAIN").color = "red";
		manager.addSession(first);
		assertNotEnabled("mergeCoverageSessions");
		manager.addSession(second);
		page.activate(view);

		onDialog(shell -> {
			Tree tree = trees(shell).get(0);
			// Item 0 is the first session added.
			tree.setSelection(tree.getItem(0));
			pressOk(shell);
		});
		handlers.executeCommand(CMD + "selectCoverageSession", null);
		assertSame(first, manager.getSelectedSession());

		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().forceActive();
		while (Display.getCurrent().readAndDispatch()) {
			// let the workbench take back the focus from the closed dialog
		}
		// The merge dialog is simply confirmed with OK.
		onDialog(CoverageSessionTest::pressOk);
		handlers.executeCommand(CMD + "mergeCoverageSessions", null);
		// The merge folds all sessions into the selected one, which keeps its identity and is
		// renamed "Merged".
		assertEquals(1, manager.getSessionCount());
		assertSame(first, manager.getSelectedSession());
		assertEquals("Merged", first.name);
		// a paragraph covered in either run counts as covered
		assertEquals(1.0, first.getParagraphCoverageRatio(), 0);
		// After the merge only one session remains, so merge is disabled again.
		assertNotEnabled("mergeCoverageSessions");
	}

	@Test
	public void removingTheActiveSessionRemovesTheSelectedOne() {
		CoverageSession first = session("A", 1000, "red");
		CoverageSession second = session("B", 2000, "green");
		manager.addSession(first);
		manager.addSession(second);
		// Selects the first session by index, so removing the active session leaves the second,
		// which then becomes selected.
		view.selectSession(0);
		view.removeActiveSession();
		assertEquals(1, manager.getSessionCount());
		assertSame(second, manager.getSelectedSession());
	}

	@Test
	public void aBrokenSessionFileAddsNothing() throws Exception {
		// The view rejects this session file: no session is added and none is selected.
		Files.writeString(file.toPath(), "<session name=\"X\"><program name=\"P\"/></session>");
		view.importSession(file.getPath());
		assertEquals(0, manager.getSessionCount());
		assertNull(manager.getSelectedSession());
	}

	/** A program PROG with paragraphs MAIN (line 10, green) and P2 (line 12), a COPY at line 5. */
	private static CoverageSession session(String name, long timestamp, String p2Color) {
		// MAIN is always green, while P2's colour varies per call, so two sessions can differ in
		// what they cover.
		CoverageSession session = new CoverageSession();
		session.name = name;
		session.timestamp = timestamp;
		CoverageProgram program = new CoverageProgram();
		program.name = "PROG";
		// The path points outside the workspace, so the import has to map it onto the chosen
		// project's file.
		program.fileName = "/elsewhere/PROG.cbl";
		session.addProgram(program);
		paragraph(program, "MAIN", "green", 10);
		paragraph(program, "P2", p2Color, 12);
		CoverageCopyStatement copy = new CoverageCopyStatement();
		copy.lineNumber = 5;
		copy.fileName = program.fileName;
		copy.copyFileIndex = 1;
		copy.copyFileName = "/elsewhere/REC.cpy";
		// The COPY statement is keyed by itself in the colour map, the same way paragraph() stores
		// plain statements.
		program.statementColorMap.put(copy, copy);
		return session;
	}

	/**
	 * Adds one statement to the paragraph and also to the program's statement map, keyed by itself
	 * and with the paragraph's colour, so the paragraph and statement figures agree.
	 */
	private static void paragraph(CoverageProgram program, String name, String color, int line) {
		CoverageParagraph paragraph = new CoverageParagraph();
		paragraph.name = name;
		paragraph.color = color;
		CoverageStatement statement = new CoverageStatement();
		statement.lineNumber = line;
		statement.fileName = program.fileName;
		statement.color = color;
		paragraph.addStatement(statement);
		program.statementColorMap.put(statement, statement);
		program.addParagraph(paragraph);
	}

	/**
	 * executeCommand throws NotEnabledException when the command's handler is disabled; if the
	 * command runs instead, the test fails.
	 */
	private void assertNotEnabled(String command) throws Exception {
		try {
			handlers.executeCommand(CMD + command, null);
			fail(command + " enabled");
		} catch (NotEnabledException e) {
			// expected
		}
	}

	/**
	 * Initialising with an empty selection and calling create() builds the first page's controls
	 * without open(), which would block until the dialog closed.
	 */
	private static WizardDialog wizard(IWorkbenchWizard wizard) {
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		return dialog;
	}

	/**
	 * Finds Finish by the button id JFace stores as its data; the enabled check shows the page
	 * accepted the entered values before it is pressed.
	 */
	private static void finish(WizardDialog dialog) {
		Button finish = buttons(dialog.getShell()).stream().filter(b -> Integer.valueOf(IDialogConstants.FINISH_ID).equals(b.getData()))
				.findFirst().get();
		assertTrue(finish.isEnabled());
		finish.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs the action on the next modal dialog once it is open. */
	private static void onDialog(Consumer<Shell> action) {
		Display display = Display.getCurrent();
		// Polls every 100 ms: the first run plus up to 50 reschedules, 51 tries in all, about five
		// seconds, after which it gives up silently and the command stays blocked.
		display.timerExec(100, new Runnable() {
			int tries;

			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// JFace stores the Dialog object as its shell's data, which tells dialog
					// shells apart from the workbench window.
					if (shell.getData() instanceof Dialog && shell.isVisible()) {
						action.accept(shell);
						return;
					}
				}
				if (tries++ < 50) {
					display.timerExec(100, this);
				}
			}
		});
	}

	/**
	 * The OK button is found by its id data; get() throws NoSuchElementException if the shell has
	 * none.
	 */
	private static void pressOk(Shell shell) {
		buttons(shell).stream().filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get()
				.notifyListeners(SWT.Selection, new Event());
	}

	private static List<Text> texts(Composite parent) {
		return controls(parent, Text.class, new ArrayList<>());
	}

	private static List<Tree> trees(Composite parent) {
		return controls(parent, Tree.class, new ArrayList<>());
	}

	private static List<Button> buttons(Composite parent) {
		return controls(parent, Button.class, new ArrayList<>());
	}

	/**
	 * Walks depth-first, adding a parent before its children, so list indices follow widget
	 * nesting order; callers that use get(0) or get(1) depend on that order.
	 */
	private static <T> List<T> controls(Composite parent, Class<T> type, List<T> found) {
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			}
			if (control instanceof Composite) {
				controls((Composite) control, type, found);
			}
		}
		return found;
	}
}
