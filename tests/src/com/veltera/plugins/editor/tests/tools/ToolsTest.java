/*
 * Exercises the external-tool commands end to end. Each test writes input files into a fresh
 * workspace project and runs a command through Ui, whose steps fill in and confirm the dialogs the
 * command opens. It then checks the text the launch printed to its console and the files the tool
 * wrote. setUp creates the project "Tools" with a data file holding IMAGE and records keyed 00002
 * and 00005, plus a two-entry properties file; tearDown stops the tool managers and deletes the
 * project, so each test starts from the same files. Dialogs take workspace paths such as
 * /Tools/data/cust.dat, while the checks use the file system location that location() derives from
 * them.
 */
package com.veltera.plugins.editor.tests.tools;

import static com.veltera.plugins.editor.tests.tools.Ui.CMD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.CopyGenManager;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.ClasspathItem;

/** The external tools run from their commands, with the output in their launch. */
public class ToolsTest {
	/** Records of 20 bytes; key 1 is bytes 0-4, key 2 (duplicates allowed) bytes 5-7. */
	static final String IMAGE = "00,0000000,0000000,000,0,0000000020,0000000020,002,;01,0,005,000000000001,1,003,0000000005";
	/**
	 * Recreated for each test by setUp and deleted by tearDown; a test that needs another project
	 * creates and deletes that one itself.
	 */
	private IProject project;

	@Before
	public void setUp() throws Exception {
		project = TestProjects.velteraProject("Tools");
		// Two records follow the IMAGE line, keys 00002 and 00005 in ascending order; several
		// tests compare the file against these exact lines afterwards.
		TestProjects.file(project, "data/cust.dat", IMAGE + "\n00002ABCsecond\n00005XYZfifth\n");
		// The two entries match the "2 settings" that the configuration-tool test expects.
		TestProjects.file(project, "tool.properties", "a=1\nb=2\n");
	}

	@After
	public void tearDown() throws Exception {
		// The managers are stopped first, then the project is deleted together with its content on
		// disk, forced.
		ExternalToolManager.stopAllManagers();
		project.delete(true, true, null);
	}

	/**
	 * Turns a project-relative path into the platform's file system path, the form the tools print
	 * on their console; it also works for an output file that does not exist yet.
	 */
	private String location(String path) {
		return project.getFile(path).getLocation().toOSString();
	}

	private String contents(String path) throws Exception {
		// Reads the file straight from disk through java.nio, so the check sees what the tool
		// wrote whether or not the workspace was refreshed.
		return Files.readString(new File(location(path)).toPath());
	}

	@Test
	public void gifeShowsTheFileItIsGiven() throws Exception {
		// The second argument is text the console must show before its output is taken; the steps
		// pick the no-arguments option, type the data file's workspace path and confirm.
		String out = Ui.run(CMD + "utilities.gife", "2 records, record size 20, 2 keys", s -> {
			Ui.click(s, IsresourceBundle.getString("no_args_lbl"));
			Ui.text(s, IsresourceBundle.getString("filename_lbl"), "/Tools/data/cust.dat");
			Ui.ok(s);
		});
		assertTrue(out, out.contains("GIFE is a graphical tool"));
		// The dialog is given a workspace path, but the tool receives the file system location of
		// that file.
		assertTrue(out, out.contains("Argument: " + location("data/cust.dat")));
		assertTrue(out, out.contains("2 records, record size 20, 2 keys"));
	}

	@Test
	public void islCpkAndJdbc2fdRunWithTheConfigurationFileChosen() throws Exception {
		// The same steps and checks run for all three tools; the command id is the lower-cased
		// tool name, e.g. utilities.isl.
		for (String tool : new String[] { "ISL", "CPK", "JDBC2FD" }) {
			String out = Ui.run(CMD + "utilities." + tool.toLowerCase(), "2 settings", s -> {
				Ui.click(s, "-c");
				Ui.text(s, IsresourceBundle.getString("conffile_lbl"), "/Tools/tool.properties");
				Ui.ok(s);
			});
			// startsWith rather than contains: the banner must be the first thing each tool
			// prints.
			assertTrue(out, out.startsWith(tool + " is a graphical tool"));
			assertTrue(out, out.contains("Configuration " + location("tool.properties") + ": 2 settings"));
		}
	}

	@Test
	public void isMigrateCopiesTheRecordsInKeyOrder() throws Exception {
		// Records in descending key order, 00009 before 00001, so the expected output shows them
		// sorted.
		TestProjects.file(project, "data/old.dat", IMAGE + "\n00009LAST\n00001FIRST\n");
		String out = Ui.run(CMD + "utilities.ismigrate", "2 records", s -> {
			Ui.click(s, IsresourceBundle.getString("bkg_mode_lbl"));
			Ui.text(s, IsresourceBundle.getString("input_lbl"), "/Tools/data/old.dat");
			Ui.text(s, IsresourceBundle.getString("output_lbl"), "/Tools/data/new.dat");
			Ui.ok(s);
		});
		assertTrue(out, out.contains(location("data/new.dat") + ": 2 records"));
		// The IMAGE line is kept and the two records swapped into ascending key order.
		assertEquals(IMAGE + "\n00001FIRST\n00009LAST\n", contents("data/new.dat"));
	}

	@Test
	public void cobFileIOUsesTheSelectedProjectsFolders() throws Exception {
		// Runs with the Tools project selected in the Project Explorer, the selection the tool
		// takes its folders from.
		String out = runCobFileIO(project);
		// A velteRa project sends output to its source folder and looks for dictionaries in the
		// project folder itself.
		assertTrue(out, out.contains("Output folder: " + project.getFolder("source").getLocation().toOSString()));
		assertTrue(out, out.contains("EFD dictionaries in " + project.getLocation().toOSString()));
		// a project without the velteRa natures uses its own folder for both
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("PlainTools");
		plain.create(null);
		plain.open(null);
		try {
			out = runCobFileIO(plain);
			assertTrue(out, out.contains("Output folder: " + plain.getLocation().toOSString()));
			assertTrue(out, out.contains("EFD dictionaries in " + plain.getLocation().toOSString() + ": none"));
		} finally {
			plain.delete(true, true, null);
		}
	}

	private String runCobFileIO(IProject selected) throws Exception {
		// The Project Explorer is shown and brought forward so the command runs with the given
		// project as the current selection.
		ISetSelectionTarget explorer = (ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(new StructuredSelection(selected));
		// The dialog is confirmed as soon as it opens; the output is taken once the console shows
		// "Output folder".
		return Ui.run(CMD + "utilities.cobfileio", "Output folder", Ui::ok);
	}

	@Test
	public void jutilLoadTextAddsTheLinesInKeyOrder() throws Exception {
		// Keys 00003 and 00001 arrive out of order and fall before and between the existing 00002
		// and 00005.
		TestProjects.file(project, "data/seq.txt", "00003NEWthird\n00001NEWfirst\n");
		String out = Ui.run(CMD + "utilities.jutil.loadtext", "loaded", s -> {
			Ui.text(s, IsresourceBundle.getString("jisam_filename_lbl"), "/Tools/data/cust.dat");
			Ui.text(s, IsresourceBundle.getString("line_seq_filename_lbl"), "/Tools/data/seq.txt");
			Ui.ok(s);
		});
		assertTrue(out, out.contains("2 records loaded into " + location("data/cust.dat")));
		// The two new lines merge with the two existing ones into one ascending run, 00001, 00002,
		// 00003, 00005, under the IMAGE line.
		assertEquals(IMAGE + "\n00001NEWfirst\n00002ABCsecond\n00003NEWthird\n00005XYZfifth\n", contents("data/cust.dat"));
	}

	@Test
	public void jutilMakeRecreatesTheChosenFileEmptyFromTheDictionary() throws Exception {
		// A dictionary with a 12-byte record and one key segment of 4 bytes at offset 0.
		TestProjects.file(project, "data/cust.xml", "<file recordSize=\"12\"><key><segment size=\"4\" offset=\"0\"/></key></file>");
		String out = Ui.run(CMD + "utilities.jutil.make", "Created", s -> {
			Ui.text(s, IsresourceBundle.getString("jisam_filename_lbl"), "/Tools/data/cust.dat");
			Ui.text(s, IsresourceBundle.getString("efd_dictionary_lbl"), "/Tools/data/cust.xml");
			Ui.ok(s);
		});
		assertTrue(out, out.contains("0 records, record size 12, 1 keys"));
		// The file is rewritten with a single header line and no records, so the records cust.dat
		// held before are gone.
		assertEquals("00,0000000,0000000,000,0,0000000012,0000000012,001,;01,0,004,0000000000\n", contents("data/cust.dat"));
	}

	@Test
	public void jutilRebuildRunsOnlyOnceConfirmedAndDropsDuplicatesWhenAsked() throws Exception {
		// Out of order and with key 00002 twice, so both the sort and the duplicate removal show
		// in the result.
		String unsorted = IMAGE + "\n00005XYZfifth\n00002ABCsecond\n00002DUPsecond\n";
		TestProjects.file(project, "data/cust.dat", unsorted);
		// Launch count taken before the cancelled run, to show that cancelling starts no launch.
		int launches = DebugPlugin.getDefault().getLaunchManager().getLaunches().length;
		// execute instead of run because no launch is expected: the first step fills in and
		// confirms the tool dialog, and the second cancels the dialog that opens after it.
		Ui.execute(CMD + "utilities.jutil.rebuild", s -> {
			Ui.text(s, IsresourceBundle.getString("jisam_filename_lbl"), "/Tools/data/cust.dat");
			Ui.ok(s);
		}, s -> Ui.press(s, IDialogConstants.CANCEL_ID));
		assertEquals(launches, DebugPlugin.getDefault().getLaunchManager().getLaunches().length);
		// After the cancel the file is exactly as written, unsorted and with both 00002 records.
		assertEquals(unsorted, contents("data/cust.dat"));

		// The second run ticks the boxes that skip the rewrite question and delete duplicates, so
		// a single dialog is answered.
		String out = Ui.run(CMD + "utilities.jutil.rebuild", "rebuilt", s -> {
			Ui.text(s, IsresourceBundle.getString("jisam_filename_lbl"), "/Tools/data/cust.dat");
			Ui.click(s, IsresourceBundle.getString("dont_ask_rewrite_lbl"));
			Ui.click(s, IsresourceBundle.getString("delete_dupl_rec_lbl"));
			Ui.ok(s);
		});
		assertTrue(out, out.contains("rebuilt: 2 records, 1 duplicates removed"));
		// Of the two 00002 records the first, ABC, stays and DUP is dropped; 00005 now follows it.
		assertEquals(IMAGE + "\n00002ABCsecond\n00005XYZfifth\n", contents("data/cust.dat"));
	}

	@Test
	public void copyGenWritesACopyOfAClassOnTheToolsClassPath() throws Exception {
		// The class file sits under classes/ at its package path, so a classpath folder entry at
		// /Tools/classes finds it by its class name.
		IFile classFile = project.getFile("classes/" + CopyGenSample.class.getName().replace('.', '/') + ".class");
		// An empty file is written first so that setContents has a resource to fill with the
		// compiled class bytes taken from the test's own class path.
		TestProjects.file(project, classFile.getProjectRelativePath().toString(), "");
		classFile.setContents(CopyGenSample.class.getResourceAsStream("CopyGenSample.class"), true, false, null);
		project.getFolder("copy").create(true, true, null);
		CopyGenManager manager = ExternalToolManager.getInstance(CopyGenManager.class);
		// The manager's class path points at the classes folder; the finally block sets it back to
		// empty so later tests do not inherit it.
		manager.setClasspath(new ClasspathItem[] { new ClasspathItem("/Tools/classes", true, ClasspathItem.FOLDER) });
		try {
			String out = Ui.run(CMD + "utilities.copygen", "fields", s -> {
				// The class name is added directly to the first SWT list in the dialog, which
				// holds the classes to describe.
				TestProjects.controls(s, org.eclipse.swt.widgets.List.class).get(0).add(CopyGenSample.class.getName());
				Ui.text(s, "Output Directory", "/Tools/copy");
				Ui.ok(s);
			});
			assertTrue(out, out.contains("2 fields of " + CopyGenSample.class.getName()));
			List<String> copy = Files.readAllLines(new File(location("copy/CopyGenSample.cpy")).toPath());
			// subList(2, 4) takes the third and fourth lines of the copy, one per field of
			// CopyGenSample: the int and the String reference.
			assertEquals(Arrays.asList("          05 count PIC S9(10).", "          05 name OBJECT REFERENCE \"java.lang.String\"."),
					copy.subList(2, 4));
			// the run refreshes the workspace, so the copy shows there without a manual refresh
			IFile cpy = project.getFile("copy/CopyGenSample.cpy");
			// Passes only once the workspace knows the file, which here depends on the refresh the
			// run performs.
			Ui.waitFor(() -> cpy.exists() ? cpy : null);
		} finally {
			manager.setClasspath(new ClasspathItem[0]);
		}
	}

	@Test
	public void stream2wrkDescribesAJsonStream() throws Exception {
		// name, age and a two-element tags array; together with the 01 group these are the four
		// data items counted.
		TestProjects.file(project, "data/person.json", "{\"name\": \"Ann\", \"age\": 42, \"tags\": [\"a\", \"bb\"]}");
		String out = Ui.run(CMD + "utilities.json2wrk", "written", s -> {
			Ui.text(s, IsresourceBundle.getString("input_lbl"), "/Tools/data/person.json");
			Ui.text(s, IsresourceBundle.getString("output_lbl"), "/Tools/data/person.wrk");
			Ui.ok(s);
		});
		assertTrue(out, out.contains("4 data items written"));
		// Sizes follow the values: 3 characters for Ann, 2 digits for 42, and 2 characters, the
		// length of bb, for the OCCURS 2 array.
		assertEquals(Arrays.asList("      * JSON person.json", "       01 person.", "          05 name PIC X(3).",
				"          05 age PIC S9(2).", "          05 tags OCCURS 2 PIC X(2)."),
				Files.readAllLines(new File(location("data/person.wrk")).toPath()));
	}

	@Test
	public void wsdl2wrkDescribesTheServicesSchema() throws Exception {
		// One element, GetPrice, with a single string child limited to 12 characters by maxLength.
		TestProjects.file(project, "data/svc.wsdl", "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" "
				+ "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><types><xs:schema><xs:element name=\"GetPrice\">"
				+ "<xs:complexType><xs:sequence><xs:element name=\"item\"><xs:simpleType><xs:restriction base=\"xs:string\">"
				+ "<xs:maxLength value=\"12\"/></xs:restriction></xs:simpleType></xs:element></xs:sequence>"
				+ "</xs:complexType></xs:element></xs:schema></types></definitions>");
		String out = Ui.run(CMD + "utilities.legacywsdl2wrk", "written", s -> {
			Ui.text(s, "Input", "/Tools/data/svc.wsdl");
			Ui.text(s, "Output", "/Tools/data/svc.wrk");
			Ui.ok(s);
		});
		assertTrue(out, out.contains("2 data items written"));
		// The maxLength of 12 becomes PIC X(12); only the end of the file is checked.
		assertTrue(contents("data/svc.wrk"), contents("data/svc.wrk").endsWith("01 GetPrice.\n          05 item PIC X(12).\n"));
	}

	@Test
	public void xml2wrkNamesTheItemsAfterTheRootWithTheDefaultPrefix() throws Exception {
		// An id attribute and a repeated line element whose qty values are 3 and 10.
		TestProjects.file(project, "data/order.xml", "<order id=\"7\"><line><qty>3</qty></line><line><qty>10</qty></line></order>");
		String out = Ui.run(CMD + "utilities.legacyxml2wrk", "written", s -> {
			Ui.text(s, "Input", "/Tools/data/order.xml");
			Ui.text(s, "Output", "/Tools/data/order.wrk");
			Ui.click(s, "Default");
			Ui.ok(s);
		});
		assertTrue(out, out.contains("4 data items written"));
		// With the Default prefix each item is named after the root, order-id and order-line; the
		// two line elements give OCCURS 2, and the 10 needs S9(2).
		assertEquals(Arrays.asList("      * XML order.xml", "       01 order.", "          05 order-id PIC X(1).",
				"          05 order-line OCCURS 2.", "             10 order-qty PIC S9(2)."),
				Files.readAllLines(new File(location("data/order.wrk")).toPath()));
	}
}

/** The class CopyGen describes. */
class CopyGenSample {
	/**
	 * Two fields, which is what the "2 fields" message and the two copy lines checked in the
	 * CopyGen test count.
	 */
	int count;
	String name;
}
