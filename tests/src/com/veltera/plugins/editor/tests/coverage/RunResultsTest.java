/*
 * Runs real coverage, profiler and unit-test launches on compiled COBOL programs and checks what
 * the views show. compile() writes a source into a fresh project, has the project's compiler turn
 * it into a Java class, compiles that with javac and refreshes the project. launch() then starts a
 * new configuration of the given type and mode. Launches finish asynchronously, so each test polls
 * with TestProjects.waitFor until results appear, then reads private widgets of the views by
 * reflection through field(). Coverage sessions, editors and the three views are cleared after
 * each test.
 */
package com.veltera.plugins.editor.tests.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageProgram;
import com.veltera.plugins.editor.coverage.CoverageSession;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.views.CoverageView;
import com.veltera.plugins.editor.views.ProfilerView;
import com.veltera.plugins.editor.views.UnitTestView;

/**
 * Coverage, profiler and unit-test launches, and the views that show what the
 * runs wrote.
 */
public class RunResultsTest {
	private static final String PROG = "       IDENTIFICATION DIVISION.\n"
		+ "       PROGRAM-ID. PROG.\n"
		+ "       DATA DIVISION.\n"
		+ "       WORKING-STORAGE SECTION.\n"
		+ "       77 I PIC 9(3) VALUE 0.\n"
		+ "       PROCEDURE DIVISION.\n"
		+ "       MAIN.\n"
		+ "           PERFORM STEP 3 TIMES.\n"
		+ "           IF I > 5\n"
		+ "              DISPLAY \"BIG\"\n"
		+ "           END-IF.\n"
		+ "           STOP RUN.\n"
		+ "       STEP.\n"
		+ "           ADD 1 TO I.\n"
		+ "       UNUSED.\n"
		+ "           DISPLAY \"NEVER\".\n";
	private static final String LOOP = "       IDENTIFICATION DIVISION.\n"
		+ "       PROGRAM-ID. LOOP.\n"
		+ "       PROCEDURE DIVISION.\n"
		+ "       AGAIN.\n"
		+ "           PERFORM AGAIN.\n";

	private IProject project;
	private IWorkbenchPage page;

	@Before
	public void setUp() throws Exception {
		// The manager is a singleton, so sessions from other tests are cleared first.
		CoverageManager.getInstance().removeAllSessions();
		project = TestProjects.velteraProject("CoverageRuns");
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void tearDown() throws Exception {
		CoverageManager.getInstance().removeAllSessions();
		page.closeAllEditors(false);
		for (String id : new String[] { CoverageView.ID, ProfilerView.ID, UnitTestView.ID }) {
			if (page.findView(id) != null) {
				page.hideView(page.findView(id));
			}
		}
		project.delete(true, true, null);
	}

	@Test
	public void coverageRunShowsProgramAndParagraphFiguresAndOpensTheSource() throws Exception {
		IFile source = compile("PROG", PROG);
		// Runs in the velteraCoverage mode with the profiler off; the run reports its coverage as
		// a new session.
		launch("VelteraConfigurationType", "velteraCoverage", "PROG", false);
		CoverageManager manager = CoverageManager.getInstance();
		TestProjects.waitFor(60, () -> manager.getSessionCount() > 0);

		CoverageSession session = manager.getSelectedSession();
		// The session the run created is named after the project.
		assertEquals(project.getName(), session.name);
		CoverageProgram program = session.getProgram("PROG");
		assertEquals(source.getLocation().toString(), program.fileName);
		assertEquals("yellow", program.getParagraph("MAIN").color);
		assertEquals("green", program.getParagraph("STEP").color);
		assertEquals("red", program.getParagraph("UNUSED").color);
		assertEquals(6, program.getTotalStatements());
		assertEquals(2, program.getMissedStatements());
		assertEquals(1, program.getMissedParagraphs());

		CoverageView view = (CoverageView) page.findView(CoverageView.ID);
		// treeViewer is a private field of the view, read by reflection.
		TreeViewer viewer = field(view, "treeViewer");
		viewer.expandAll();
		viewer.setSelection(new StructuredSelection(program.getParagraph("UNUSED")));
		// A double click on the selected paragraph should open its source in an editor.
		viewer.getTree().notifyListeners(SWT.MouseDoubleClick, new Event());
		IEditorPart editor = page.getActiveEditor();
		assertEquals(source, ((FileEditorInput) editor.getEditorInput()).getFile());
		assertNotNull(view.getStatementColor("PROG", 0, 16));
	}

	@Test
	public void profilerRunShowsParagraphAndProgramTimes() throws Exception {
		compile("PROG", PROG);
		launch("VelteraConfigurationType", "run", "PROG", true);
		// The test waits for the second table, the program table, to be filled before it reads
		// both tables.
		TestProjects.waitFor(60, () -> page.findView(ProfilerView.ID) != null
			&& ((Table[]) field(page.findView(ProfilerView.ID), "tables"))[1].getItemCount() > 0);

		Table[] tables = field(page.findView(ProfilerView.ID), "tables");
		List<String> paragraphs = new ArrayList<>();
		for (TableItem item : tables[0].getItems()) {
			// Columns 0, 2 and 5 are the program, the paragraph and the number of times it began.
			paragraphs.add(item.getText(0) + " " + item.getText(2) + " " + item.getText(5));
		}
		// sorted by paragraph name, descending; counts are how often each paragraph began
		assertEquals(List.of("PROG STEP 3", "PROG MAIN 1"), paragraphs);
		assertEquals(1, tables[1].getItemCount());
		assertEquals("PROG", tables[1].getItem(0).getText(0));
		assertEquals("No", tables[1].getItem(0).getText(1));
		assertEquals("1", tables[1].getItem(0).getText(4));
	}

	@Test
	public void unitTestRunShowsResultsAndTheFailureTrace() throws Exception {
		compile("PROG", PROG);
		IFile loop = compile("LOOP", LOOP);
		// Two sources are joined by ';' in progname, so one unit-test launch runs both programs.
		launch("VelteraUnitTestConfigurationType", "run", "${CoverageRuns}/source/PROG.cbl;${CoverageRuns}/source/LOOP.cbl", false);
		TestProjects.waitFor(60, () -> page.findView(UnitTestView.ID) != null
			&& !((Text) field(page.findView(UnitTestView.ID), "testsTxt")).getText().isEmpty());

		UnitTestView view = (UnitTestView) page.findView(UnitTestView.ID);
		// Two tests ran; LOOP's stack overflow counts as the one error, not as a failure.
		assertEquals("2", ((Text) field(view, "testsTxt")).getText());
		assertEquals("1", ((Text) field(view, "errorsTxt")).getText());
		assertEquals("0", ((Text) field(view, "failuresTxt")).getText());
		TreeViewer viewer = field(view, "treeViewer");
		viewer.expandAll();
		// Selects the second child of the first root; the Selection event makes the view fill the
		// failure trace.
		viewer.getTree().setSelection(viewer.getTree().getItem(0).getItem(1));
		viewer.getTree().notifyListeners(SWT.Selection, new Event());
		String trace = ((StyledText) field(view, "failureStackTxt")).getText();
		assertTrue(trace, trace.startsWith("java.lang.StackOverflowError"));
		assertTrue(trace, trace.endsWith("at LOOP, paragraph AGAIN (" + loop.getLocation() + ":5)"));
	}

	/**
	 * Compiles a source as a build with a runtime licence does: the stand-in compiler writes the
	 * program's Java class, javac compiles it into the project folder.
	 */
	private IFile compile(String name, String text) throws Exception {
		IFile source = TestProjects.file(project, "source/" + name + ".cbl", text);
		// The trailing separator lets the generated Java file be named by plain concatenation
		// below.
		String dir = project.getLocation().toOSString() + "/";
		ICompiler compiler = Factory.getCompiler(project);
		try (Reader reader = new FileReader(source.getLocation().toFile())) {
			compiler.run(source.getLocation().toOSString(), dir, compiler.newOptionListForCodeAnalyzer(new String[0]), "",
				compiler.newErrorsForCodeAnalyzer(), reader, true, null);
		}
		// Uses javac from the running JVM's java.home and the Veltera library classpath; a
		// non-zero exit status fails the test.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/javac", "-d", dir, "-cp",
			PluginUtilities.getVelteraLibraryPath(project), dir + name + ".java")
			.inheritIO().start().waitFor());
		// Without a refresh the workspace would not see the generated Java and class files.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return source;
	}

	private void launch(String type, String mode, String programs, boolean profiler) throws Exception {
		// The working copy's name is built from the mode, for example "coverage-run".
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
			.getLaunchConfigurationType(type).newInstance(null, "coverage-" + mode);
		config.setAttribute("projectname", project.getName());
		config.setAttribute("progname", programs);
		config.setAttribute("profilerEnabled", profiler);
		// Returns as soon as the launch starts, which is why callers poll for its results.
		config.launch(mode, null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
