/*
 * Exercises the copybook features of the COBOL editor on prog.cbl, which copies cust.cpy, which in
 * turn copies addr.cpy: opening a copybook from the ruler, the F4 expanded-copy listing and how it
 * follows edits, the F6 service editor and the File view's route to it, and undo and redo of a
 * file change. Input is sent as raw SWT events to the editor's text widget and ruler, and setUp
 * opens prog.cbl in a new project before every test. Line numbers given to editors and documents
 * count from zero.
 */
package com.veltera.plugins.editor.tests.edcmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.annotations.CopyAnnotation;
import com.veltera.plugins.editor.copyexpansion.ExpandedCopyDocument;
import com.veltera.plugins.editor.copyexpansion.ExpandedCopyReconcilingStrategy;
import com.veltera.plugins.editor.copyexpansion.VelteraExpandedCopyEditor;
import com.veltera.plugins.editor.service.ServiceEditor;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.operations.ModifyFileOperation;
import com.veltera.plugins.editor.views.FileView;

/** Copybooks from the COPY lines, the expanded-copy editor, the service editor. */
public class CopyEditorsTest {
	private IProject project;
	private IWorkbenchPage page;
	private IFile cust;
	private IFile addr;
	private VelteraEditor editor;

	@Before
	public void setUp() throws Exception {
		project = TestProjects.velteraProject("EdCmdsCopy");
		cust = TestProjects.file(project, "cust.cpy", "       01 CUSTOMER.\n       COPY \"addr.cpy\".\n          05 CUST-NAME PIC X(20).\n");
		addr = TestProjects.file(project, "addr.cpy", "          05 CUST-CITY PIC X(20).\n");
		IFile prog = TestProjects.file(project, "prog.cbl", "000100 IDENTIFICATION DIVISION.\n000200 PROGRAM-ID. DEMO.\n"
				+ "000300 DATA DIVISION.\n000400 WORKING-STORAGE SECTION.\n000500 COPY \"cust.cpy\".\n"
				+ "000600 01 WS-COUNT PIC 9(3).\n000700 PROCEDURE DIVISION.\n000800     STOP RUN.\n");
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		editor = (VelteraEditor) IDE.openEditor(page, prog, VelteraEditor.ID);
	}

	@After
	public void tearDown() throws Exception {
		page.closeAllEditors(false);
		project.delete(true, true, null);
	}

	@Test
	public void openCopyOpensTheCopybookOfTheClickedCopyLineWithItsNestedCopies() throws Exception {
		// the copy annotations as the reconciler puts them after the analysis
		CopyAnnotation custCopy = new CopyAnnotation(cust);
		CopyAnnotation addrCopy = new CopyAnnotation(addr);
		// The line keys count from zero and match the COPY lines: 1 in cust.cpy, 4 in prog.cbl.
		custCopy.putCopyAnnotation(1, addrCopy);
		editor.putCopyAnnotation(4, custCopy);
		// the ruler menu offers Open Copy on a copy line only
		assertEquals(0, rulerMenuItems(3));
		assertEquals(1, rulerMenuItems(4));
		// With a null trigger the command acts on the ruler line last recorded, 4, so cust.cpy
		// opens in a child editor linked back to prog.cbl and holding the nested annotation.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.veltera.plugins.editor.commands.openCopy", null);
		VelteraEditor child = (VelteraEditor) page.getActiveEditor();
		assertEquals(cust, ((FileEditorInput) child.getEditorInput()).getFile());
		assertSame(editor, child.getMainProgramEditor());
		assertSame(addrCopy, child.getCopyAnnotation(1));
		// a click on the ruler at the nested copy line opens its copybook
		clickRuler(child, 1);
		assertEquals(addr, ((FileEditorInput) page.getActiveEditor().getEditorInput()).getFile());
	}

	@Test
	public void expandedCopyEditorShowsTheCopybooksInlineAndFollowsTheirEdits() throws Exception {
		// F4 on the program opens the expanded listing, where each COPY line is followed by the
		// copybook's lines: index 5 is cust.cpy's first line, 7 addr.cpy's line, and 9 the
		// program's first line after the copies.
		key(editor, SWT.F4);
		VelteraExpandedCopyEditor expanded = (VelteraExpandedCopyEditor) page.getActiveEditor();
		ExpandedCopyDocument listing = (ExpandedCopyDocument) expanded.getViewer().getDocument();
		assertEquals("       01 CUSTOMER.", line(listing, 5));
		assertEquals("          05 CUST-CITY PIC X(20).", line(listing, 7));
		assertEquals("000600 01 WS-COUNT PIC 9(3).", line(listing, 9));
		assertEquals(1, listing.getCopyFileLevelOfLine(6));
		assertEquals(2, listing.getCopyFileLevelOfLine(7));
		assertEquals(3, listing.getFileRelativeLine(8));
		// the analysis reads the listing with the COPY statements blanked
		BufferedReader source = new BufferedReader(new ExpandedCopyReconcilingStrategy() {
			BufferedReader read() {
				return new BufferedReader(getReader(listing));
			}
		}.read());
		String[] lines = source.lines().toArray(String[]::new);
		// Both COPY lines, at indexes 4 and 6, read as empty, while copied lines keep their text.
		assertEquals("", lines[4]);
		assertEquals("", lines[6]);
		assertEquals("       01 CUSTOMER.", lines[5]);
		// an unsaved edit of a copybook shows in the listing
		TestProjects.flush();
		IDocument custText = ((VelteraEditor) IDE.openEditor(page, cust, VelteraEditor.ID)).getViewer().getDocument();
		// A line for CUST-ID is inserted ahead of CUST-NAME in the open, unsaved copybook; the
		// listing is polled until it holds 13 lines, with the new line at index 8.
		custText.replace(custText.getLineOffset(2), 0, "          05 CUST-ID PIC 9(5).\n");
		TestProjects.waitFor(10, () -> listing.getNumberOfLines() == 13);
		assertEquals("          05 CUST-ID PIC 9(5).", line(listing, 8));
		// F4 on a copybook line of the listing opens that copybook
		page.activate(expanded);
		Event down = new Event();
		down.button = 1;
		// A left mouse down on listing index 7, addr.cpy's line, puts the position there so F4
		// acts on that copybook.
		down.y = expanded.getViewer().getTextWidget().getLinePixel(7) + 1;
		expanded.getViewer().getTextWidget().notifyListeners(SWT.MouseDown, down);
		key(expanded, SWT.F4);
		assertEquals(addr, ((FileEditorInput) page.getActiveEditor().getEditorInput()).getFile());
	}

	@Test
	public void serviceEditorWritesTheChangedServiceSettingsIntoTheProgram() throws Exception {
		// F6 on the program opens its service editor.
		key(editor, SWT.F6);
		ServiceEditor service = (ServiceEditor) page.getActiveEditor();
		// Setting the selection does not fire the listeners, so the Selection event is sent by
		// hand, which marks the editor dirty.
		Button enable = TestProjects.button(((FormPage) service.getActivePageInstance()).getManagedForm().getForm().getBody(), "Enable Service");
		enable.setSelection(true);
		enable.notifyListeners(SWT.Selection, new Event());
		assertTrue(service.isDirty());
		service.doSave(new NullProgressMonitor());
		assertFalse(service.isDirty());
		// Saving writes the setting into the program's file: it gains the servicebridge line and
		// keeps its first line.
		String program = new String(editor.getEditorInput().getAdapter(IFile.class).getContents().readAllBytes());
		assertTrue(program, program.contains("set \"servicebridge\" \"1\""));
		assertTrue(program, program.contains("000100 IDENTIFICATION DIVISION."));
		// the File view opens a service node of the program tree in the service editor
		page.closeEditor(service, false);
		// A service node of the program tree for DEMO, tied to prog.cbl, is opened through the
		// File view's private handleOpen by reflection, and the active editor is polled until it
		// is a ServiceEditor.
		IsFragment node = new IsFragment(null, IsFragment.SERVICE, "DEMO", 2, 2, 0);
		node.setFile(editor.getEditorInput().getAdapter(IFile.class));
		Method open = FileView.class.getDeclaredMethod("handleOpen", ISelection.class);
		open.setAccessible(true);
		open.invoke(page.showView(FileView.ID), new StructuredSelection(node));
		TestProjects.waitFor(10, () -> page.getActiveEditor() instanceof ServiceEditor);
		assertEquals(node.getFile(), page.getActiveEditor().getEditorInput().getAdapter(IFile.class));
	}

	@Test
	public void aSavedChangeIsUndoneAndRedone() throws Exception {
		// The operation replaces addr.cpy's contents with one line; undo must bring back the
		// original line and redo the replacement.
		ModifyFileOperation change = new ModifyFileOperation(addr, new ByteArrayInputStream("       01 ADDR.\n".getBytes()), false);
		change.execute(null, null);
		change.undo(null, null);
		assertEquals("          05 CUST-CITY PIC X(20).\n", new String(addr.getContents().readAllBytes()));
		change.redo(null, null);
		assertEquals("       01 ADDR.\n", new String(addr.getContents().readAllBytes()));
	}

	/**
	 * Counts the items Open Copy adds for a ruler click on the given line: records a click one
	 * pixel below the line's top on the vertical ruler, builds a menu with an additions marker,
	 * lets the menu service fill it from the ruler context contributions, and fills only the Open
	 * Copy item into a new popup menu, disposing both before returning.
	 */
	private int rulerMenuItems(int line) {
		((CompositeRuler) editor.getVRuler()).setLocationOfLastMouseButtonActivity(0,
				editor.getViewer().getTextWidget().getLinePixel(line) + 1);
		MenuManager ruler = new MenuManager();
		ruler.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		editor.getSite().getService(IMenuService.class).populateContributionManager(ruler,
				"popup:#TextRulerContext?after=additions");
		Menu menu = new Menu(editor.getSite().getShell(), SWT.POP_UP);
		ruler.find("com.veltera.plugins.editor.menus.ruler.openCopy").fill(menu, 0);
		int count = menu.getItemCount();
		menu.dispose();
		ruler.dispose();
		return count;
	}

	/**
	 * Records a click location on the line in the ruler, then sends a left-button mouse up to the
	 * ruler control.
	 */
	private static void clickRuler(VelteraEditor editor, int line) {
		int y = editor.getViewer().getTextWidget().getLinePixel(line) + 1;
		((CompositeRuler) editor.getVRuler()).setLocationOfLastMouseButtonActivity(0, y);
		Event up = new Event();
		up.button = 1;
		up.y = y;
		editor.getVRuler().getControl().notifyListeners(SWT.MouseUp, up);
	}

	/**
	 * Sends a bare key down, with only the key code set, straight to the editor's text widget.
	 */
	private static void key(VelteraEditor editor, int keyCode) {
		Event event = new Event();
		event.keyCode = keyCode;
		editor.getViewer().getTextWidget().notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * Answers the line's text without its delimiter, with the line counted from zero.
	 */
	private static String line(IDocument doc, int n) throws BadLocationException {
		IRegion r = doc.getLineInformation(n);
		return doc.get(r.getOffset(), r.getLength());
	}
}
