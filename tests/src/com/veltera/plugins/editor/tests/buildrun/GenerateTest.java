/*
 * Drives three generators from a wizard project: the standalone export wizard, whose archive is
 * unpacked and whose launcher runs as a separate Java process; the EasyDB command on a selected
 * table description; and the service-interface wizard, which writes a directive into hello.cbl.
 * The wizard helper builds a dialog and its pages without opening it, so tests call performFinish
 * directly and then close the dialog. tearDown stops the remote compiler and resets the export
 * preferences before deleting the project.
 */
package com.veltera.plugins.editor.tests.buildrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.RemoteCompilerManager;
import com.veltera.plugins.editor.service.wizards.ServiceInterfacePage2;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;

/** Standalone export, EasyDB sources, service-interface directives. */
public class GenerateTest {
	private IProject project;
	private File temp;

	@Before
	public void setUp() throws Exception {
		project = Build.newProject();
		// A fresh temporary folder for each test holds the archive and its unpacked files.
		temp = Files.createTempDirectory("generate").toFile();
	}

	@After
	public void tearDown() throws Exception {
		ExternalToolManager.getInstance(RemoteCompilerManager.class).stop(false);
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		for (String key : new String[] {"veltera.export.lastarchivefile", "veltera.export.lastprogram", "veltera.export.dontask"}) {
			store.setToDefault(key);
		}
		project.delete(true, true, null);
	}

	private static WizardDialog wizard(IWizardDescriptor descriptor, Object selected) throws Exception {
		IWorkbenchWizard wizard = descriptor.createWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selected));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Only create() is called, so the pages exist for performFinish while the dialog never
		// opens or waits for input.
		dialog.create();
		return dialog;
	}

	@Test
	public void exportWritesAnArchiveWhoseLauncherRunsTheProgram() throws Exception {
		Build.remoteCompiler(project);
		// Worked example: N starts at 1 and is shown until it exceeds 3, giving "count 1", "count
		// 2", "count 3", with PIC 9 showing one digit. PROGRAM-ID COUNT-UP becomes the class
		// COUNT_UP, as checked below.
		TestProjects.file(PluginUtilities.getSourceFolder(project), "count.cbl", "       IDENTIFICATION DIVISION.\n"
				+ "       PROGRAM-ID. COUNT-UP.\n       DATA DIVISION.\n       WORKING-STORAGE SECTION.\n"
				+ "       01 N PIC 9 VALUE 1.\n       PROCEDURE DIVISION.\n"
				+ "           PERFORM UNTIL N > 3\n              DISPLAY \"count \" N\n              ADD 1 TO N\n"
				+ "           END-PERFORM.\n");
		// the automatic build of the new source ends before the export builds and packs its class
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		File zip = new File(temp, "count.zip");
		// The archive path is set through this preference, and the archive is then read from that
		// same path.
		store.setValue("veltera.export.lastarchivefile", zip.getPath());
		store.setValue("veltera.export.lastprogram", "count");
		store.setValue("veltera.export.dontask", 0);
		WizardDialog dialog = wizard(PlatformUI.getWorkbench().getExportWizardRegistry()
				.findWizard("com.veltera.plugins.editor.wizards.ProjectAsStandaloneExecutableExportWizard"), project);
		IWizard wizard = dialog.getCurrentPage().getWizard();
		assertTrue(wizard.performFinish());
		dialog.close();

		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// Each entry is written under temp at its path in the archive, after its parent
				// folders are created; entries sit under the project's name.
				Path p = temp.toPath().resolve(e.getName());
				Files.createDirectories(p.getParent());
				Files.copy(in, p);
			}
		}
		File bin = new File(temp, project.getName() + "/bin");
		assertTrue(new File(temp, project.getName() + "/output/COUNT_UP.class").exists());
		// Starts the launcher with the java of the running JVM, inside the unpacked bin folder,
		// where the program's output file is read afterwards.
		Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "COUNT_UP.jar").directory(bin).start();
		TestProjects.waitFor(60, () -> !launcher.isAlive());
		assertEquals(List.of("count 1", "count 2", "count 3"), Files.readAllLines(new File(bin, "COUNT_UP.out").toPath()));
	}

	@Test
	public void easyDbCommandGeneratesAndCompilesTheBridgeOfTheSelectedDescription() throws Exception {
		// Turns on the "easydb.-dm" option of the Default mode before the command runs.
		PluginUtilities.setPersistentProperty(project, "Default", "easydb.-dm", "___veltera.option.true");
		IFile xml = TestProjects.file(project, "efd/customer.xml",
				"<table name=\"customer\"><field name=\"cust-id\" picture=\"9(5)\"/><field name=\"cust-name\" picture=\"X(20)\"/></table>\n");
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// A snapshot of the current context gets the XML file as its current selection, so the
		// command acts on the file without it being selected in a view.
		IEvaluationContext context = handlers.createContextSnapshot(true);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(xml));
		handlers.executeCommandInContext(new ParameterizedCommand(PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand("com.veltera.plugins.editor.commands.launchEdbiis"), null), null, context);
		// The field cust-name becomes CUST-NAME with picture X(20) in the generated source, and
		// the class name turns the hyphen into an underscore.
		IFile source = project.getFile("edbiis-output/mysql/source/EDBI-CUSTOMER.cbl");
		assertTrue(source.exists());
		assertTrue(Build.text(source).contains("05 CUST-NAME PIC X(20)."));
		assertTrue(project.getFile("edbiis-output/mysql/classes/EDBI_CUSTOMER.class").exists());
	}

	@Test
	public void serviceInterfaceWizardWritesTheDirectiveIntoTheProgram() throws Exception {
		IFile hello = Build.source(project, "hello.cbl");
		WizardDialog dialog = wizard(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("VelteraServiceInterfaceWizard"), hello);
		IWizard wizard = dialog.getCurrentPage().getWizard();
		((ServiceInterfacePage2) wizard.getPages()[1]).getServiceProperties().setProperty("veltera.compiler.servicebridge", "1");
		assertTrue(wizard.performFinish());
		dialog.close();
		// Saving runs as a job named "Save files...", so the file is read only after no such job
		// is left.
		TestProjects.waitFor(60, () -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals("Save files...")));
		// the source format is not known without the analysis, which the compiler licence refuses
		assertTrue(Build.text(hello).startsWith(">>set \"servicebridge\" \"1\"" + System.lineSeparator() + Build.HELLO.substring(0, 30)));
	}
}
