/*
 * Runs the plugin's new-file, linked-file and import wizards on a fresh velteRa project and checks
 * the files they leave. setUp makes the project, points the Debug copy path (-sp=) at its cpy
 * folder, creates source and cpy, and creates a temp directory for outside sources; tearDown
 * closes every wizard dialog opened, closes editors and deletes the project and temp files.
 * Wizards are finished by calling performFinish after filling their controls in code, not by
 * pressing buttons.
 */
package com.veltera.plugins.editor.tests.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;

/** New program, class, copybook and example files; linked files; imported sources. */
public class NewFilesTest {
	private IProject project;
	private File dir;
	/**
	 * Each WizardDialog a test opens is added here so tearDown closes it even when an assertion
	 * fails first.
	 */
	private final List<WizardDialog> dialogs = new ArrayList<WizardDialog>();

	@Before
	public void setUp() throws Exception {
		project = TestProjects.velteraProject("NewFiles");
		// With the Debug copy path set to cpy, copybook wizards and linked files land in cpy
		// rather than source.
		PluginUtilities.setPersistentProperty(project, "Debug", "-sp=", "cpy");
		project.getFolder("source").create(true, true, null);
		project.getFolder("cpy").create(true, true, null);
		dir = Files.createTempDirectory("sources").toFile();
	}

	@After
	public void tearDown() throws Exception {
		dialogs.forEach(WizardDialog::close);
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, true, null);
		// The temp directory holds only plain files, so each is deleted before the directory
		// itself.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/** Runs a new-file wizard on the project with the file name given on its first page. */
	private IWorkbenchWizard finish(String wizardId, String fileName) throws Exception {
		// A one-element array receives the dialog that Ui.newWizard opens, so it can be closed
		// later.
		WizardDialog[] dialog = new WizardDialog[1];
		IWorkbenchWizard wizard = Ui.newWizard(wizardId, new StructuredSelection(project), dialog);
		dialogs.add(dialog[0]);
		((WizardNewFileCreationPage) wizard.getPages()[0]).setFileName(fileName);
		return wizard;
	}

	@Test
	public void programClassAndCopybookWizardsWriteTheirSkeletonsIntoTheRightFolders() throws Exception {
		// The name "hello" gives source/hello.cbl with the program id upper-cased, "PROGRAM-ID.
		// HELLO.", and opens it in the velteRa editor.
		assertTrue(finish("VelteraNewProgramWizard", "hello").performFinish());
		IFile program = project.getFile("source/hello.cbl");
		assertTrue(Ui.text(program).contains("PROGRAM-ID. HELLO."));
		assertEquals(VelteraEditor.ID, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getSite().getId());

		IWorkbenchWizard classWizard = finish("VelteraNewClassWizard", "Greeter");
		// The class name is typed into the first Text of the second page; only then must the
		// wizard be able to finish.
		TestProjects.controls(classWizard.getPages()[1].getControl(), Text.class).get(0).setText("Greeter");
		assertTrue(classWizard.canFinish());
		assertTrue(classWizard.performFinish());
		assertTrue(Ui.text(project.getFile("source/Greeter.cbl")).contains("GREETER"));

		// a copybook goes into the first copy folder
		assertTrue(finish("VelteraNewCopyfileWizard", "record.cpy").performFinish());
		// "record.cpy" goes to cpy, the folder named by the Debug copy path, with a free-format
		// source directive.
		assertTrue(Ui.text(project.getFile("cpy/record.cpy")).contains(">>SOURCE FORMAT FREE"));
	}

	@Test
	public void programWizardRefusesAFolderOutsideTheSourceFolder() throws Exception {
		IWorkbenchWizard wizard = finish("VelteraNewProgramWizard", "outside");
		((WizardNewFileCreationPage) wizard.getPages()[0]).setContainerFullPath(project.getFolder("cpy").getFullPath());
		assertFalse(wizard.getPages()[0].isPageComplete());
	}

	@Test
	public void exampleWizardCopiesTheExampleAndItsCopybook() throws Exception {
		// The example wizard writes the program into source and the copybook it uses into cpy.
		assertTrue(finish("com.veltera.plugins.examples.VelteraExamples.hello", "example.cbl").performFinish());
		assertTrue(Ui.text(project.getFile("source/example.cbl")).contains("DISPLAY GREETING"));
		assertTrue(Ui.text(project.getFile("cpy/greeting.cpy")).contains("GREETING"));
	}

	@Test
	public void linkedFilesWizardLinksTheCheckedFilesIntoTheCopyFolder() throws Exception {
		// Two candidates in the link directory; only one is checked, so the other must not appear
		// in the project.
		Files.writeString(new File(dir, "rec.cpy").toPath(), "       01 REC PIC X.\n");
		Files.writeString(new File(dir, "other.cpy").toPath(), "       01 OTHER PIC X.\n");
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.LinkDirectory", dir.getPath());
		WizardDialog[] dialog = new WizardDialog[1];
		IWorkbenchWizard wizard = Ui.newWizard("VelteraNewLinkedFilesWizard", new StructuredSelection(project), dialog);
		dialogs.add(dialog[0]);
		// The file list is the third Tree on the first page.
		Tree files = TestProjects.controls(wizard.getPages()[0].getControl(), Tree.class).get(2);
		Ui.check(files, "rec.cpy");
		assertTrue(wizard.performFinish());
		IFile linked = project.getFile("cpy/rec.cpy");
		assertTrue(linked.isLinked());
		// Both locations are made canonical so that two path forms of the same file still compare
		// equal.
		assertEquals(new File(dir, "rec.cpy").getCanonicalFile(), linked.getLocation().toFile().getCanonicalFile());
		assertFalse(project.getFile("cpy/other.cpy").exists());
	}

	@Test
	public void importWizardCopiesTheCheckedSourcesIntoTheSourceFolder() throws Exception {
		Files.writeString(new File(dir, "PROG.cbl").toPath(), "       PROGRAM-ID. PROG.\n");
		// The import page lists files from this preference's directory.
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.sourceImportDirectory", dir.getPath());
		WizardDialog dialog = Ui.wizard(PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.veltera.plugins.editor.wizards.VelteraProgramImportWizard"), new StructuredSelection(project));
		dialogs.add(dialog);
		IWorkbenchWizard wizard = (IWorkbenchWizard) dialog.getCurrentPage().getWizard();
		Ui.check(TestProjects.controls(wizard.getPages()[0].getControl(), Tree.class).get(2), "PROG.cbl");
		assertTrue(wizard.performFinish());
		IFile imported = project.getFile("source/PROG.cbl");
		// the import runs as a job
		TestProjects.waitFor(10, () -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals("Import ...")));
		// The imported source is a plain copy, not a link.
		assertFalse(imported.isLinked());
		assertTrue(Ui.text(imported).contains("PROGRAM-ID. PROG."));
	}
}
