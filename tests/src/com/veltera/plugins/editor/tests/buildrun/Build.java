/*
 * Builds the shared setup of the build and run tests: a project made by the new-project wizard and
 * filled with a program, a failing program and a copybook, plus a remote compiler server that the
 * project's Debug mode is pointed at. Callers run newProject first, then remoteCompiler when they
 * need compiled classes. The other helpers locate sources and outputs, read files, run commands
 * and end launches. State is shared through the plugin's preference store and the project's
 * persistent properties.
 */
package com.veltera.plugins.editor.tests.buildrun;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.wizards.VelteraNewProjectWizard;

/** Fixtures of the build and run tests: a project from the new-project wizard, the remote compiler. */
final class Build {

	/**
	 * Reads a name, adds 2 to 40 and shows greeting, name, "#" and number. With input "Ada" the
	 * output is "Hello " (X(6)) + "Ada     " (X(8)) + "#" + "042" (9(3)), which the run tests look
	 * for as "Hello Ada     #042".
	 */
	static final String HELLO = "       IDENTIFICATION DIVISION.\n"
			+ "       PROGRAM-ID. hello.\n"
			+ "       DATA DIVISION.\n"
			+ "       WORKING-STORAGE SECTION.\n"
			+ "       COPY \"greet.cpy\".\n"
			+ "       01 WS-NAME PIC X(8).\n"
			+ "       01 WS-N PIC 9(3) VALUE 40.\n"
			+ "       PROCEDURE DIVISION.\n"
			+ "       MAIN.\n"
			+ "           ACCEPT WS-NAME\n"
			+ "           ADD 2 TO WS-N\n"
			+ "           DISPLAY WS-GREET WS-NAME \"#\" WS-N\n"
			+ "           STOP RUN.\n";
	static final String GREET = "       01 WS-GREET PIC X(6) VALUE \"Hello\".\n";
	static final String BAD = "       IDENTIFICATION DIVISION.\n"
			+ "       PROGRAM-ID. BAD.\n"
			+ "       PROCEDURE DIVISION.\n"
			+ "           MOVE 1 TO WS-MISSING\n"
			+ "           GOBACK.\n";

	private Build() {
	}

	/** A project made by the new-project wizard, with hello.cbl, bad.cbl and the copybook greet.cpy. */
	static IProject newProject() throws Exception {
		// Keeps the workbench from switching perspective when the wizard creates the project.
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide").put("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION", "never");
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("VelteraNewWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// create() builds the wizard's pages without opening the dialog, so performFinish runs
		// with no user input.
		dialog.create();
		assertTrue(wizard.performFinish());
		dialog.close();
		IProject project = ((VelteraNewProjectWizard) wizard).getNewProject();
		TestProjects.file(PluginUtilities.getSourceFolder(project), "hello.cbl", HELLO);
		TestProjects.file(PluginUtilities.getSourceFolder(project), "bad.cbl", BAD);
		// The copybook goes into the Debug mode's first copy folder, where the COPY statement of
		// hello.cbl finds it.
		TestProjects.file(PluginUtilities.getCopyFolders(project, "Debug")[0], "greet.cpy", GREET);
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.promptcompresult", false);
		return project;
	}

	/** Waits until a server listens on the port, for at most 60 seconds. */
	static void listening(String host, int port) {
		// A connection that opens is closed at once; any exception, a refused connection included,
		// counts as not yet listening.
		TestProjects.waitFor(60, () -> {
			try (Socket s = new Socket(host, port)) {
				return true;
			} catch (Exception ex) {
				return false;
			}
		});
	}

	/** Terminates the launches and removes them from the launch manager. */
	static void removeLaunches() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch launch : manager.getLaunches()) {
			launch.terminate();
			manager.removeLaunch(launch);
		}
	}

	static IFile source(IProject project, String name) throws Exception {
		return PluginUtilities.getSourceFolder(project).getFile(new org.eclipse.core.runtime.Path(name));
	}

	static String text(IFile file) throws Exception {
		// Depth zero refreshes only this file, so contents written outside the workspace API are
		// read too.
		file.refreshLocal(0, null);
		return new String(file.getContents().readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static IFile output(IProject project, String name) {
		// The output folder is the one named by the Debug mode's "-od=" property.
		return project.getFolder(PluginUtilities.getPersistentProperty(project, "Debug", "-od=")).getFile(name);
	}

	static void execute(String command) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
	}

	/**
	 * Starts the remote compiler server with the Start Remote Compiler command, on a free loopback port
	 * named in its configuration file, and points the project's Debug mode at it. Answers the port.
	 */
	static int remoteCompiler(IProject project) throws Exception {
		int port = TestProjects.freePort();
		File conf = File.createTempFile("remotecompiler", ".xml");
		conf.deleteOnExit();
		// The server learns its port only from this file, and the file's path is stored as a
		// preference before the start command runs.
		Files.writeString(conf.toPath(), "<remoteCompiler portNumber=\"" + port + "\"/>");
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.remotecompiler.conffile", conf.getPath());
		execute("com.veltera.plugins.editor.commands.startRemoteCompiler");
		// Waits up to 60 seconds for the server before the project is pointed at it.
		listening("127.0.0.1", port);
		PluginUtilities.setPersistentProperty(project, "Debug", "veltera.rc.en", "___veltera.option.true");
		PluginUtilities.setPersistentProperty(project, "Debug", "veltera.rc.host", "127.0.0.1");
		PluginUtilities.setPersistentProperty(project, "Debug", "veltera.rc.port", String.valueOf(port));
		PluginUtilities.setPersistentProperty(project, "Debug", "veltera.rc.pplist", "NONE");
		PluginUtilities.setPersistentProperty(project, "Debug", "veltera.rc.genclass", "___veltera.option.true");
		// Persists the Debug-mode properties set above.
		PluginUtilities.saveProjectOptions(project);
		return port;
	}
}
