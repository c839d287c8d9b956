/*
 * Opens PROG.cbl, a small COBOL program with a copybook, in a fresh project and drives the editor
 * the way a user would: by running a command, by using the ruler and outline menus, by pressing
 * F3, and through hovers, content assist and the Properties view. setUp rebuilds the project and
 * both files before each test. tearDown closes editors without saving, resets the four preferences
 * the tests change, and deletes the project. Most tests call new Analysis(editor).show(editor)
 * right after opening, so that outline, navigation, hover and template results have a program
 * tree. The forced-reconcile test checks that the live check stops at the licence refusal and
 * leaves earlier state in place.
 */
package com.veltera.plugins.editor.tests.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.ProposalPosition;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.interfaces.compiler.IError;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraOutlinePage;
import com.veltera.plugins.editor.VelteraReconcilingStrategy;
import com.veltera.plugins.editor.annotations.ProblemAnnotation;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.InternalErrorException;

/**
 * Reading the program tree of the live syntax check. In the workbench the check ends
 * at the compiler licence refusal; past it the tree comes from {@link Analysis}.
 */
public class ProgramTreeTest {

	/**
	 * Fixed-form source: seven leading spaces put each statement at column 8, and the trailing
	 * empty element gives the text a final newline. Tests take offsets from this constant with
	 * indexOf and apply them to the editor text, so they hold only while the document still
	 * matches it up to that point. The two paragraphs are listed MAIN-PARA then ADD-ONE, which the
	 * sort test expects to be reversed.
	 */
	static final String PROGRAM = String.join("\n",
			"       IDENTIFICATION DIVISION.",
			"       PROGRAM-ID. PROG.",
			"       DATA DIVISION.",
			"       WORKING-STORAGE SECTION.",
			"       01 WS-REC.",
			"          05 WS-NAME PIC X(10) VALUE \"WORLD\".",
			"          05 WS-COUNT PIC 9(3) VALUE 0.",
			"       COPY \"REC.cpy\".",
			"       PROCEDURE DIVISION.",
			"       MAIN-PARA.",
			"           DISPLAY \"HELLO \" WS-NAME.",
			"           PERFORM ADD-ONE.",
			"           STOP RUN.",
			"       ADD-ONE.",
			"           ADD 1 TO WS-COUNT.", "");
	/**
	 * Prefix for the marker type ids; a full id is this plus a type name such as
	 * "VelteraErrorMarker".
	 */
	private static final String MARKER = "com.veltera.plugins.editor.VelteraEditor.";

	private IProject project;
	private IFile program;
	/**
	 * Shared plugin preference store: any preference a test changes must also be reset in
	 * tearDown, or later tests inherit it.
	 */
	private final IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();

	@Before
	public void setUp() throws Exception {
		// A new project for every test, deleted again in tearDown.
		project = TestProjects.velteraProject("EdTree");
		program = TestProjects.file(project, "source/PROG.cbl", PROGRAM);
		// Target of the COPY "REC.cpy" line; its CP-ITEM is one of the items the MOVE template may
		// offer.
		TestProjects.file(project, "source/REC.cpy", "       01 CP-ITEM PIC X.\n");
	}

	@After
	public void tearDown() throws Exception {
		// Passing false discards the edits that tests make to documents, so closing neither saves
		// nor prompts.
		EditorTest.page().closeAllEditors(false);
		store.setToDefault("veltera.reconciling.enabled");
		store.setToDefault("veltera.outlinesort.enabled");
		store.setToDefault("veltera.contentassist.enabled");
		store.setToDefault("veltera.showtooltipmousehover.enabled");
		// The first true forces deletion even if resources are out of sync, and the second removes
		// the project contents from disk too.
		project.delete(true, true, null);
	}

	private VelteraEditor open() throws Exception {
		// The cast holds only while .cbl files open in VelteraEditor.
		return (VelteraEditor) IDE.openEditor(EditorTest.page(), program);
	}

	/**
	 * Returns the offset of column 0 of the line holding the first occurrence of text. For
	 * example, "       ADD-ONE." gives the start of the paragraph header line, which is what the
	 * highlight range starts at after navigation. If text is absent, indexOf gives -1 and the
	 * document call throws.
	 */
	private static int lineOf(VelteraEditor editor, String text) throws Exception {
		IDocument doc = editor.getViewer().getDocument();
		return doc.getLineOffset(doc.getLineOfOffset(doc.get().indexOf(text)));
	}

	@Test
	public void forceReconcilingEndsAtTheCompilerLicenceRefusal() throws Exception {
		VelteraEditor editor = open();
		// Created before the command runs; if it still exists afterwards, the refused check did
		// not clear markers.
		IMarker earlier = program.createMarker(MARKER + "VelteraErrorMarker");
		List<IStatus> logged = new ArrayList<>();
		// Collects every status logged while the command runs; it is removed in finally so later
		// tests don't add to this list.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			IHandlerService hs = editor.getSite().getService(IHandlerService.class);
			ICommandService cs = editor.getSite().getService(ICommandService.class);
			// The refusal does not surface as an exception from executeCommand; it only appears in
			// the platform log, hence the listener.
			hs.executeCommand(new ParameterizedCommand(
					cs.getCommand("com.veltera.plugins.editor.commands.forceReconciling"), null), null);
			TestProjects.flush();
		} finally {
			Platform.removeLogListener(listener);
		}
		// Passes if at least one logged status carries an InternalErrorException whose message
		// mentions "License".
		assertTrue(logged.stream().anyMatch(s -> s.getException() instanceof InternalErrorException
				&& s.getException().getMessage().contains("License")));
		// nothing behind the refusal ran: markers, outline and annotations stay as they were
		assertTrue(earlier.exists());
		// No program fragment was stored, so no tree reached the editor.
		assertNull(editor.getProgramFragment());
	}

	private static Menu showRuler(VelteraEditor editor) {
		// The ruler menu is reached through the editor's IVerticalRulerInfo adapter. Sending
		// SWT.Show runs the menu's show listeners, which fill in the items, as a real right-click
		// would.
		Menu menu = ((IVerticalRulerInfo) editor.getAdapter(IVerticalRulerInfo.class)).getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		return menu;
	}

	/**
	 * Matches by label prefix, so a label with trailing text still matches; returns null when
	 * nothing matches, and callers use the result directly.
	 */
	private static MenuItem item(Menu menu, String label) {
		for (MenuItem i : menu.getItems())
			if (i.getText().startsWith(label))
				return i;
		return null;
	}

	/**
	 * Mimics a user picking one radio entry in the "Enable reconciling" submenu. It shows the
	 * ruler and the submenu so their items exist, sets the selection and fires Selection as a
	 * click would, then hides the ruler menu.
	 */
	private void chooseMode(VelteraEditor editor, String mode) {
		Menu ruler = showRuler(editor);
		Menu modes = item(ruler, "Enable reconciling").getMenu();
		modes.notifyListeners(SWT.Show, new Event());
		MenuItem choice = item(modes, mode);
		choice.setSelection(true);
		choice.notifyListeners(SWT.Selection, new Event());
		ruler.notifyListeners(SWT.Hide, new Event());
	}

	@Test
	public void reconcileModesGateTheInitialAndLaterPasses() throws Exception {
		VelteraEditor editor = open();
		VelteraReconcilingStrategy strategy = (VelteraReconcilingStrategy) editor.getConfiguration()
				.getReconciler(editor.getViewer()).getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
		// The index into modes is the stored int: Always is 0, When opening is 1, Never is 2.
		String[] modes = { "Always", "When opening", "Never" };
		// Each pair is {canReconcile(true), canReconcile(false)}. For example, "When opening"
		// allows only the true call, giving {true, false}.
		boolean[][] expected = { { true, true }, { true, false }, { false, false } };
		for (int m = 0; m < modes.length; m++) {
			chooseMode(editor, modes[m]);
			assertEquals(m, store.getInt("veltera.reconciling.enabled"));
			assertArrayEquals(modes[m], expected[m],
					new boolean[] { strategy.canReconcile(true), strategy.canReconcile(false) });
			// The menu is shown again because its items are rebuilt on each show, after the mode
			// change.
			Menu ruler = showRuler(editor);
			// forcing is offered only when typing does not reconcile already
			assertEquals(modes[m], m != 0, item(ruler, "Force Reconciling").getEnabled());
			// Hidden each round so the next chooseMode starts from a closed menu.
			ruler.notifyListeners(SWT.Hide, new Event());
		}
	}

	@Test
	public void problemsOfTheAnalysisBecomeAnnotationsAndMarkerTypesShareTheirSupertype() throws Exception {
		// Each of the three concrete marker types must report IMarker.PROBLEM as a supertype.
		for (String type : new String[] { "VelteraErrorMarker", "VelteraWarningMarker", "VelteraInfoMarker" })
			assertTrue(type, program.createMarker(MARKER + type).isSubtypeOf(IMarker.PROBLEM));
		// Deleting by the VelteraProblemMarker type with subtypes included removes the three
		// markers just made. The zero count that follows therefore shows that all three inherit
		// that type.
		program.deleteMarkers(MARKER + "VelteraProblemMarker", true, IResource.DEPTH_INFINITE);
		assertEquals(0, program.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);

		VelteraEditor editor = open();
		IDocument doc = editor.getViewer().getDocument();
		// Replaces the three characters "REC" in the COPY name, so the program now copies
		// NOPE.cpy, which does not exist. The analysis then reports an error, and its first
		// message is used.
		doc.replace(doc.get().indexOf("REC.cpy"), 3, "NOPE");
		IError error = (IError) new Analysis(editor).errors.getAllMessages().get(0);
		// The error's line number counts from 1; document lines count from 0.
		int line = error.getLineNumber() - 1;
		// as the strategy puts an error where it has no file to mark: column behind the ANSI areas
		editor.putProblemAnnotation(error, error.getOffset() + 7, line,
				new ProblemAnnotation(error.getMessage(), IMarker.SEVERITY_ERROR));
		TestProjects.flush();
		// The ruler's annotation hover reads annotations per document line.
		IAnnotationHover ruler = editor.getConfiguration().getAnnotationHover(editor.getViewer());
		String hover = ruler.getHoverInfo(editor.getViewer(), line);
		// The ruler hover text is the literal prefix followed by the error message.
		assertEquals("______STANDARD_CONTENT_TYPE" + error.getMessage(), hover);
		assertTrue(hover.contains("NOPE.cpy"));
		// The line above the annotation gives null, so the hover is tied to the annotated line
		// only.
		assertNull(ruler.getHoverInfo(editor.getViewer(), line - 1));
	}

	@Test
	public void outlineShowsTheStructureSortsAndSelectsInTheEditor() throws Exception {
		VelteraEditor editor = open();
		// showView activates the Outline view, so the editor is activated again before the
		// analysis and the outline then belongs to this editor.
		EditorTest.page().showView(IPageLayout.ID_OUTLINE);
		EditorTest.page().activate(editor);
		new Analysis(editor).show(editor);
		VelteraOutlinePage outline = (VelteraOutlinePage) editor.getOutlinePage();
		Tree tree = outline.getTreeViewer().getTree();
		// Tree items for nested nodes exist only after expansion, so everything is expanded before
		// indexing into the tree.
		outline.getTreeViewer().expandAll();
		TreeItem root = tree.getItem(0);
		assertEquals("PROG", root.getText());
		// The root is the program id, with a Data Division node and a Procedure Division node as
		// its children.
		assertEquals("[Data Division, Procedure Division]", texts(root.getItems()));
		TreeItem procedure = root.getItem(1);
		assertEquals("[MAIN-PARA, ADD-ONE]", texts(procedure.getItems()));
		// The first child of the data division holds the record (its label keeps a trailing space)
		// and the COPY entry.
		assertEquals("[WS-REC , Copy file REC.cpy]", texts(root.getItem(0).getItem(0).getItems()));

		// The sort action is found by id on the outline page's toolbar. The test both checks it
		// and runs it, as a toolbar toggle click does.
		IAction sort = ((ActionContributionItem) outline.getSite().getActionBars().getToolBarManager()
				.find("com.veltera.plugins.editor.actions.SortAction")).getAction();
		sort.setChecked(true);
		sort.run();
		// Once sorted, paragraphs appear in name order, so ADD-ONE moves ahead of MAIN-PARA.
		assertEquals("[ADD-ONE, MAIN-PARA]", texts(procedure.getItems()));

		// After sorting, item 0 is ADD-ONE. Selecting its element in the outline moves the
		// editor's highlight range to the start of the paragraph header line.
		outline.setSelection(new StructuredSelection(procedure.getItem(0).getData()));
		assertEquals(lineOf(editor, "       ADD-ONE."), editor.getHighlightRange().getOffset());
	}

	private static String texts(TreeItem[] items) {
		List<String> l = new ArrayList<>();
		for (TreeItem i : items)
			l.add(i.getText());
		return l.toString();
	}

	/**
	 * Searches for word starting at from, so a use is selected rather than the declaration. For
	 * example, searching for ADD-ONE from "PERFORM" hits "PERFORM ADD-ONE", which comes before the
	 * "ADD-ONE." header. It then sends an F3 KeyDown to the text widget.
	 */
	private static void pressF3(StyledText text, String word, int from) {
		int at = text.getText().indexOf(word, from);
		text.setSelection(at, at + word.length());
		Event e = new Event();
		e.keyCode = SWT.F3;
		text.notifyListeners(SWT.KeyDown, e);
	}

	@Test
	public void f3GoesToTheDeclarationOfParagraphsAndDataItems() throws Exception {
		VelteraEditor editor = open();
		new Analysis(editor).show(editor);
		StyledText text = editor.getViewer().getTextWidget();
		// Jumping from the PERFORM operand must land on the paragraph header line.
		pressF3(text, "ADD-ONE", PROGRAM.indexOf("PERFORM"));
		assertEquals(lineOf(editor, "       ADD-ONE."), editor.getHighlightRange().getOffset());
		// WS-COUNT searched from "ADD 1" is the operand of the ADD statement; F3 must land on its
		// 05-level declaration line.
		pressF3(text, "WS-COUNT", PROGRAM.indexOf("ADD 1"));
		assertEquals(lineOf(editor, "05 WS-COUNT"), editor.getHighlightRange().getOffset());
		// An unknown name finds no declaration and returns false.
		assertFalse(editor.goToDeclaration("NO-SUCH-NAME", 0));
	}

	@Test
	public void hoverDescribesDataItemsInTheThemeColours() throws Exception {
		VelteraEditor editor = open();
		new Analysis(editor).show(editor);
		ITextHover hover = editor.getConfiguration().getTextHover(editor.getViewer(), IDocument.DEFAULT_CONTENT_TYPE);
		// The first "WS-COUNT." with a period is the operand in "ADD 1 TO WS-COUNT.", so this
		// hovers over a use; +3 places the offset inside the word.
		int count = PROGRAM.indexOf("WS-COUNT.") + 3;
		// The region comes from getHoverRegion at the offset, and the info comes from that region.
		String info = hover.getHoverInfo(editor.getViewer(), hover.getHoverRegion(editor.getViewer(), count));
		assertEquals("______STANDARD_CONTENT_TYPE05 WS-COUNT pic 9(3) value 0", info);
		// +1 lands inside the WS-REC declaration; a group item is described without a PIC clause.
		int rec = PROGRAM.indexOf("WS-REC") + 1;
		assertEquals("______STANDARD_CONTENT_TYPE01 WS-REC group-item",
				hover.getHoverInfo(editor.getViewer(), hover.getHoverRegion(editor.getViewer(), rec)));
		// The first ADD-ONE is the PERFORM operand; paragraph names get no hover text.
		int para = PROGRAM.indexOf("ADD-ONE") + 1;
		assertNull(hover.getHoverInfo(editor.getViewer(), hover.getHoverRegion(editor.getViewer(), para)));

		// Parent shell for the information control; it is disposed in finally even if an assertion
		// fails.
		Shell shell = new Shell();
		try {
			IInformationControl control = editor.getConfiguration().getInformationControlCreator(editor.getViewer())
					.createInformationControl(shell);
			control.setInformation(info);
			List<StyledText> texts = new ArrayList<>();
			// The control opens its own child shell, and the StyledText in that shell holds the
			// shown text.
			EditorTest.styledTexts(shell.getShells()[0], texts);
			StyledText shown = texts.get(0);
			// The displayed text no longer carries the prefix that the hover string starts with.
			assertEquals("05 WS-COUNT pic 9(3) value 0", shown.getText().trim());
			// The background must match the theme colour registered under the tooltip background
			// key.
			assertEquals(JFaceResources.getColorRegistry().getRGB("com.veltera.plugins.editor.tooltip.Background"),
					shown.getBackground().getRGB());
			control.dispose();
		} finally {
			shell.dispose();
		}

		// With hover turned off, the same region returns null; tearDown restores the default.
		store.setValue("veltera.showtooltipmousehover.enabled", false);
		assertNull(hover.getHoverInfo(editor.getViewer(), hover.getHoverRegion(editor.getViewer(), count)));
	}

	private static String applyTemplate(VelteraEditor editor, String name, String prefix) throws Exception {
		// Same as below, with the choices thrown away.
		return applyTemplate(editor, name, prefix, new ArrayList<>());
	}

	/** Also adds to choices the values the linked mode offers for the template's first variable. */
	private static String applyTemplate(VelteraEditor editor, String name, String prefix, List<String> choices)
			throws Exception {
		IDocument doc = editor.getViewer().getDocument();
		// The document ends with a newline, so this starts a new line: eleven spaces plus the
		// prefix. The caret offset is then the end of the document.
		doc.replace(doc.getLength(), 0, "           " + prefix);
		int offset = doc.getLength();
		// Only the first proposal whose display string starts with name + " - " is applied; if
		// none matches, the method returns null.
		for (ICompletionProposal p : editor.getConfiguration().getVelteraCompletionProcessor()
				.computeCompletionProposals(editor.getViewer(), offset))
			if (p.getDisplayString().startsWith(name + " - ")) {
				((ICompletionProposalExtension2) p).apply(editor.getViewer(), (char) 0, 0, offset);
				// After applying, the proposal's selection is the first linked position (x is its
				// offset, y its length). The linked-mode model there supplies that position's
				// choices when it is a ProposalPosition.
				Point first = p.getSelection(doc);
				LinkedModeModel model = LinkedModeModel.getModel(doc, first.x);
				LinkedPosition at = model == null ? null : model.findPosition(new LinkedPosition(doc, first.x, first.y));
				if (at instanceof ProposalPosition)
					for (ICompletionProposal c : ((ProposalPosition) at).getChoices())
						choices.add(c.getDisplayString());
				// The template was expanded on the last line; its trimmed text is returned.
				int line = doc.getNumberOfLines() - 1;
				String text = doc.get(doc.getLineOffset(line), doc.getLineLength(line)).trim();
				// Adds a newline so the next template call starts on a fresh line.
				doc.replace(doc.getLength(), 0, "\n");
				return text;
			}
		return null;
	}

	@Test
	public void contentAssistFillsTemplatesFromTheProgram() throws Exception {
		VelteraEditor editor = open();
		// without a program tree the variables keep their placeholder names
		assertEquals("MOVE varname TO varname", applyTemplate(editor, "MOVE", "MO"));
		new Analysis(editor).show(editor);
		assertEquals("PERFORM ADD-ONE", applyTemplate(editor, "PERFORM", "PE"));
		String move = applyTemplate(editor, "MOVE", "MO");
		// The back-reference \1 requires the same item on both sides. The first item offered is
		// used for both variables, and it may be qualified by WS-REC.
		assertTrue(move, move.matches("MOVE (CP-ITEM|WS-\\S+)( of WS-REC)? TO \\1( of WS-REC)?"));
		// an item two groups hold is offered qualified by each group's name
		IDocument doc = editor.getViewer().getDocument();
		// Inserts two groups, each holding an item named X, ahead of the COPY line, then analyses
		// again so the tree includes them.
		doc.replace(doc.get().indexOf("       COPY"), 0,
				"       01 WS-A.\n          05 X PIC X.\n       01 WS-B.\n          05 X PIC X.\n");
		new Analysis(editor).show(editor);
		List<String> choices = new ArrayList<>();
		applyTemplate(editor, "MOVE", "MO", choices);
		// Both qualified forms must be among the choices for the first variable.
		assertTrue(choices.toString(), choices.containsAll(Arrays.asList("X of WS-A", "X of WS-B")));

		// With content assist turned off, no proposals are returned even at offset 0.
		store.setValue("veltera.contentassist.enabled", false);
		assertEquals(0, editor.getConfiguration().getVelteraCompletionProcessor()
				.computeCompletionProposals(editor.getViewer(), 0).length);
	}

	@Test
	public void propertiesViewListsTheCopies() throws Exception {
		VelteraEditor editor = open();
		// Showing the Properties view activates it, so the editor is activated again and the sheet
		// then shows what the editor provides.
		PropertySheet view = (PropertySheet) EditorTest.page().showView(IPageLayout.ID_PROP_SHEET);
		EditorTest.page().activate(editor);
		new Analysis(editor).show(editor);
		// The current property page's control is a tree; its top rows are the three lists.
		Tree tree = (Tree) view.getCurrentPage().getControl();
		assertEquals("[List of COPY, List of CALL, List of INVOKE]", texts(tree.getItems()));
		Event e = new Event();
		e.item = tree.getItem(0);
		// An Expand event naming the item makes the tree create that row's children, as a user
		// expanding it would.
		tree.notifyListeners(SWT.Expand, e);
		assertEquals("[REC.cpy]", texts(tree.getItem(0).getItems()));
	}
}
