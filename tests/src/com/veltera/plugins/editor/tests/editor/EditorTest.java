/*
 * Tests the COBOL editor as a whole inside the running workbench: colouring by source format,
 * custom foldings through the ruler menu, key handling, toolbar actions, the compare viewer and
 * editors on files outside the workspace. Each test gets a fresh project with PROGRAM saved as
 * source/PROG.cbl, and tearDown closes every editor without saving before deleting that project.
 * The static helpers are package-visible: page finds the active page, line and lines turn line
 * numbers into text or positions, rulerMenu, foldings and type drive the widgets as a user would,
 * and foreground asks the editor's static line-style routine for a word's colour. The folding test
 * runs Analysis, which feeds a compiler parse into the editor.
 */
package com.veltera.plugins.editor.tests.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.sourcelookup.containers.ZipEntryStorage;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraStyledText;
import com.veltera.plugins.editor.annotations.CustomProjectionAnnotation;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.ColorProvider;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorageEditorInput;
import com.veltera.plugins.editor.util.editorinputs.ZipEntryStorageEditorInput;

/** The COBOL editor on its own: colouring, folding, typing, toolbar, compare and outside files. */
public class EditorTest {

	static final String PROGRAM = String.join("\n",
			"000100* SAMPLE PROGRAM",
			"       IDENTIFICATION DIVISION.",
			"       PROGRAM-ID. PROG.",
			"       DATA DIVISION.",
			"       WORKING-STORAGE SECTION.",
			"       01 WS-REC.",
			"          05 WS-NAME PIC X(10) VALUE \"WORLD\".",
			"          05 WS-COUNT PIC 9(3) VALUE 0.",
			"       PROCEDURE DIVISION.",
			"       MAIN-PARA.",
			"           DISPLAY \"HELLO \" WS-NAME.",
			"           PERFORM ADD-ONE.",
			"           STOP RUN.",
			"       ADD-ONE.",
			"           ADD 1 TO WS-COUNT.", "");

	private IProject project;
	private IFile program;
	/**
	 * Expected colours are read from the plugin's own provider, so the checks compare RGB values,
	 * not names.
	 */
	private final ColorProvider colors = VelteraEditorPlugin.getDefault().getColorProvider();

	@Before
	public void setUp() throws Exception {
		project = TestProjects.velteraProject("EdEditor");
		program = TestProjects.file(project, "source/PROG.cbl", PROGRAM);
	}

	@After
	public void tearDown() throws Exception {
		page().closeAllEditors(false);
		project.delete(true, true, null);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The colour the editor's line style listener gives the word (StyledText reports none itself). */
	RGB foreground(VelteraEditor editor, String word) throws Exception {
		IDocument doc = editor.getViewer().getDocument();
		// Only the first occurrence of the word is checked, so callers pick text that first
		// appears where they mean: "1 TO" finds the 1 in "ADD 1 TO WS-COUNT.".
		int at = doc.get().indexOf(word);
		IRegion line = doc.getLineInformationOfOffset(at);
		// lineGetStyle takes one line's text and its document offset and returns ranges in
		// document offsets, so the range covering the word's first character is the one that
		// colours it.
		for (StyleRange r : VelteraEditor.lineGetStyle(doc.get(line.getOffset(), line.getLength()), line.getOffset(),
				editor, editor.getFormat(), Factory.getCompiler(project), Factory.getCompilerTokens(project), true))
			if (r.start <= at && at < r.start + r.length)
				return r.foreground == null ? null : r.foreground.getRGB();
		// No range covers the word, as for the uncoloured sequence area.
		return null;
	}

	static String line(IDocument doc, int line) throws Exception {
		IRegion r = doc.getLineInformation(line);
		return doc.get(r.getOffset(), r.getLength());
	}

	/** The lines from..to as the ruler menu takes a selection for a custom folding. */
	static Position lines(IDocument doc, int from, int to) throws Exception {
		int offset = doc.getLineOffset(from);
		// getLineLength includes the line's delimiter, so the position ends just after the last
		// line's break; lines(doc, 9, 12) spans MAIN-PARA through STOP RUN.
		return new Position(offset, doc.getLineOffset(to) + doc.getLineLength(to) - offset);
	}

	/** Opens the ruler context menu and runs its item with the given label; false if it is missing. */
	static boolean rulerMenu(VelteraEditor editor, String label) {
		Menu menu = ((IVerticalRulerInfo) editor.getAdapter(IVerticalRulerInfo.class)).getControl().getMenu();
		// Sending Show lets the menu's manager fill in its items before they are read; Hide in
		// finally tears that down whether or not an item matched.
		menu.notifyListeners(SWT.Show, new Event());
		try {
			for (MenuItem item : menu.getItems())
				if (item.getText().startsWith(label)) {
					item.notifyListeners(SWT.Selection, new Event());
					return true;
				}
			return false;
		} finally {
			menu.notifyListeners(SWT.Hide, new Event());
		}
	}

	static List<ProjectionAnnotation> foldings(VelteraEditor editor) {
		// Every annotation in the projection model, custom foldings and parsed ones alike.
		ProjectionAnnotationModel model = (ProjectionAnnotationModel) editor.getAdapter(ProjectionAnnotationModel.class);
		List<ProjectionAnnotation> list = new ArrayList<>();
		for (Iterator<?> i = model.getAnnotationIterator(); i.hasNext();)
			list.add((ProjectionAnnotation) i.next());
		return list;
	}

	static void type(StyledText text, String chars) {
		for (char c : chars.toCharArray()) {
			Event e = new Event();
			// Character and key code are both the char, and the event goes through the widget's
			// KeyDown listeners, so the editor's typing rules run as for a real key.
			e.character = c;
			e.keyCode = c;
			text.notifyListeners(SWT.KeyDown, e);
		}
	}

	@Test
	public void opensProgramsAndCopybooksColouredBySourceFormat() throws Exception {
		// No editor id is given, so this checks that both .cbl and .cpy files open in
		// VelteraEditor.
		IEditorPart part = IDE.openEditor(page(), program);
		assertEquals(VelteraEditor.ID, part.getSite().getId());
		IFile copy = TestProjects.file(project, "copy/REC.cpy", "       01 CP-ITEM PIC X.\n");
		assertEquals(VelteraEditor.ID, IDE.openEditor(page(), copy).getSite().getId());

		VelteraEditor editor = (VelteraEditor) IDE.openEditor(page(), program);
		editor.setSourceFormatAnsi();
		assertEquals(colors.COMMENTS_FRG, foreground(editor, "SAMPLE"));
		assertNull("sequence area", foreground(editor, "000100"));
		assertEquals(colors.STATEMENTS_FRG, foreground(editor, "DISPLAY"));
		assertEquals(colors.STRING_CONST_FRG, foreground(editor, "\"WORLD\""));
		assertEquals(colors.LEVEL_NUMBER_FRG, foreground(editor, "05"));
		assertEquals(colors.NUMERIC_CONST_FRG, foreground(editor, "1 TO"));

		// free format has no sequence or indicator area: the first line is code
		editor.setSourceFormatFree();
		assertNotEquals(colors.COMMENTS_FRG, foreground(editor, "SAMPLE"));
		assertEquals(colors.NUMERIC_CONST_FRG, foreground(editor, "000100"));
		// terminal format: '*' in the first column starts a comment
		editor.getViewer().getDocument().replace(0, 6, "");
		editor.setSourceFormatTerminal();
		assertEquals(colors.COMMENTS_FRG, foreground(editor, "SAMPLE"));
		// closing the editor releases the clipboard its text widget holds
		Field held = VelteraStyledText.class.getDeclaredField("clipboard");
		held.setAccessible(true);
		Clipboard clipboard = (Clipboard) held.get(editor.getViewer().getTextWidget());
		page().closeEditor(editor, false);
		assertTrue(clipboard.isDisposed());
	}

	@Test
	public void customFoldingsCollapseExpandAndStayRemoved() throws Exception {
		VelteraEditor editor = (VelteraEditor) IDE.openEditor(page(), program);
		IDocument doc = editor.getViewer().getDocument();
		Position para = lines(doc, 9, 12);
		assertTrue(editor.isCustomFoldingAllowed(para));
		editor.addCustomFolding(para);
		List<ProjectionAnnotation> f = foldings(editor);
		assertEquals(1, f.size());
		assertTrue(f.get(0) instanceof CustomProjectionAnnotation);
		assertTrue(editor.isCustomFoldingAllowed(lines(doc, 10, 11)));
		assertFalse("crosses the folding", editor.isCustomFoldingAllowed(lines(doc, 11, 14)));

		// The ruler items act on every folding, here the single custom one.
		assertTrue(rulerMenu(editor, "Collapse All"));
		assertTrue(f.get(0).isCollapsed());
		assertTrue(rulerMenu(editor, "Expand All"));
		assertFalse(f.get(0).isCollapsed());

		assertTrue(rulerMenu(editor, "Remove All Custom Foldings"));
		assertTrue(foldings(editor).isEmpty());
		// Once no custom folding is left, the removal item is no longer in the menu.
		assertFalse(rulerMenu(editor, "Remove All Custom Foldings"));
		// the next parse folds the program's parts and does not bring the custom folding back
		new Analysis(editor).show(editor);
		assertFalse(foldings(editor).isEmpty());
		for (ProjectionAnnotation a : foldings(editor))
			assertFalse(a instanceof CustomProjectionAnnotation);
	}

	@Test
	public void typingAlignsTerminatorsTabsToStopsAndDoubleClickSelectsWords() throws Exception {
		VelteraEditor editor = (VelteraEditor) IDE.openEditor(page(), program);
		editor.setSourceFormatAnsi();
		IDocument doc = editor.getViewer().getDocument();
		StyledText text = editor.getViewer().getTextWidget();
		doc.replace(doc.getLength(), 0, "           IF WS-COUNT > 1\n               DISPLAY WS-NAME\n       ");
		text.setCaretOffset(doc.getLength());
		type(text, "END-IF");
		// Typing END-IF re-indents the terminator to the IF's column, eleven spaces.
		assertEquals("           END-IF", line(doc, 17));

		doc.replace(doc.getLength(), 0, "\n");
		text.setCaretOffset(doc.getLength());
		type(text, "\t");
		// On an empty ANSI line a tab inserts six spaces, reaching the first stop.
		assertEquals("      ", line(doc, 18));
		// a tab that would push the text of an ANSI line past column 72 is dropped
		String full = "       " + "X".repeat(64);
		doc.replace(doc.getLineOffset(18), doc.getLineInformation(18).getLength(), full);
		text.setCaretOffset(doc.getLineOffset(18) + 7);
		type(text, "\t");
		assertEquals(full, line(doc, 18));

		int inWord = PROGRAM.indexOf("WS-COUNT.") + 4;
		editor.getViewer().setSelectedRange(inWord, 0);
		editor.getConfiguration().getDoubleClickStrategy(editor.getViewer(), IDocument.DEFAULT_CONTENT_TYPE)
				.doubleClicked(editor.getViewer());
		// The double-click strategy selects the whole hyphenated name, not just the part around
		// the caret.
		assertEquals("WS-COUNT", text.getSelectionText());
	}

	private static IAction toolbarAction(VelteraEditor editor, String definitionId) {
		for (IContributionItem item : editor.getEditorSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem) {
				IAction a = ((ActionContributionItem) item).getAction();
				// Toolbar actions are matched by definition id for commands or by plain id such as
				// "undo".
				if (definitionId.equals(a.getActionDefinitionId()) || definitionId.equals(a.getId()))
					return a;
			}
		return null;
	}

	@Test
	public void toolbarShiftsFindsAndUndoes() throws Exception {
		VelteraEditor editor = (VelteraEditor) IDE.openEditor(page(), program);
		IDocument doc = editor.getViewer().getDocument();
		editor.getViewer().setSelectedRange(doc.getLineOffset(14), 3);
		toolbarAction(editor, "org.eclipse.ui.edit.text.shiftRight").run();
		String shifted = line(doc, 14);
		assertEquals(editor.getTabSpaces() + "           ADD 1 TO WS-COUNT.", shifted);
		toolbarAction(editor, "org.eclipse.ui.edit.text.shiftLeft").run();
		assertEquals("           ADD 1 TO WS-COUNT.", line(doc, 14));

		doc.replace(0, 6, "");
		// Pending UI work is flushed so the undo action's enablement reflects the deletion before
		// it is checked.
		TestProjects.flush();
		IAction undo = toolbarAction(editor, "undo");
		assertTrue(undo.isEnabled());
		undo.run();
		assertEquals(PROGRAM, doc.get());
		toolbarAction(editor, "redo").run();
		// Redo deletes the sequence number again, so the first line starts with the indicator '*'.
		assertTrue(doc.get().startsWith("* SAMPLE"));
		assertTrue(toolbarAction(editor, "org.eclipse.ui.edit.findReplace").isEnabled());
	}

	/**
	 * A compare input side: the fixed name and the type "cbl" let the compare framework pick the
	 * COBOL content viewer, and the contents are the text's ISO-8859-1 bytes.
	 */
	static class Source implements ITypedElement, IStreamContentAccessor {
		private final String text;

		Source(String text) {
			this.text = text;
		}

		public String getName() {
			return "PROG.cbl";
		}

		public Image getImage() {
			return null;
		}

		public String getType() {
			return "cbl";
		}

		public InputStream getContents() {
			return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	static void styledTexts(Control c, List<StyledText> found) {
		// Collects every StyledText under the control, depth-first.
		if (c instanceof StyledText)
			found.add((StyledText) c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				styledTexts(child, found);
	}

	@Test
	public void compareViewerColoursBothSides() throws Exception {
		Shell shell = new Shell();
		try {
			// The two sides differ only in "ADD 1" versus "ADD 2".
			DiffNode input = new DiffNode(new Source(PROGRAM), new Source(PROGRAM.replace("ADD 1", "ADD 2")));
			Viewer viewer = CompareUI.findContentViewer(null, input, shell, new CompareConfiguration());
			assertEquals("com.veltera.plugins.editor.VelteraViewerCreator$MyTextMergeViewer",
					viewer.getClass().getName());
			viewer.setInput(input);
			List<StyledText> texts = new ArrayList<>();
			styledTexts(viewer.getControl(), texts);
			// both sides colour their lines with the editor's line styles
			int sides = 0;
			for (StyledText t : texts)
				if (t.getText().contains("DISPLAY"))
					for (Listener l : t.getListeners(ST.LineGetStyle))
						if (((TypedListener) l).getEventListener().getClass().getName()
								.equals("com.veltera.plugins.editor.VelteraViewerCreator$MyLineStyleListener"))
							sides++;
			assertEquals(2, sides);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void outsideFilesOpenAndSaveBackZipEntriesStayReadOnly() throws Exception {
		// A temporary directory outside the workspace, read and written through java.io.
		File dir = Files.createTempDirectory("edext").toFile();
		File outside = new File(dir, "EXT.cbl");
		Files.write(outside.toPath(), PROGRAM.getBytes(StandardCharsets.ISO_8859_1));
		VelteraEditor editor = (VelteraEditor) page().openEditor(
				new IOFileStorageEditorInput(new IOFileStorage(outside, false)), VelteraEditor.ID);
		assertTrue(editor.isEditable());
		IDocument doc = editor.getViewer().getDocument();
		assertEquals(PROGRAM, doc.get());
		doc.replace(doc.getLength(), 0, "           EXIT.\n");
		// A null monitor is passed; the save must clear the dirty flag and write the appended line
		// back to the outside file.
		editor.doSave(null);
		assertFalse(editor.isDirty());
		assertEquals(PROGRAM + "           EXIT.\n", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.ISO_8859_1));

		File zip = new File(dir, "src.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("ZIP.cbl"));
			out.write(PROGRAM.getBytes(StandardCharsets.ISO_8859_1));
		}
		// The archive stays open while its entry's editor is open, which is closed inside the try
		// before the archive closes.
		try (ZipFile archive = new ZipFile(zip)) {
			VelteraEditor zipped = (VelteraEditor) page().openEditor(new ZipEntryStorageEditorInput(
					new ZipEntryStorage(archive, archive.getEntry("ZIP.cbl"))), VelteraEditor.ID);
			assertEquals(PROGRAM, zipped.getViewer().getDocument().get());
			assertFalse(zipped.isEditable());
			page().closeEditor(zipped, false);
		}
		page().closeEditor(editor, false);
		// The directory holds only EXT.cbl and src.zip, so deleting its files empties it before it
		// is removed.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}
}
