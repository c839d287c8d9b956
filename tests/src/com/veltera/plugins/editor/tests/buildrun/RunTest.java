/*
 * Runs hello.cbl and a small web program through the plugin's launch shortcuts, and checks the
 * launch configuration dialog and the WebDirect adapters. setUp compiles with the remote compiler
 * so launches find classes. tearDown ends the launches, deletes the saved velteRa configurations,
 * stops the compiler, and resets the run, port and browser preferences. Shortcuts come from the
 * launch-shortcut extension point and are given a selection, as the Run As menu would do.
 */
package com.veltera.plugins.editor.tests.buildrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IOConsole;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraProcess;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.RemoteCompilerManager;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.VelteraLaunchable;
import com.veltera.plugins.editor.util.VelteraWD2Launchable;

/** Run As velteRa, its configuration tabs, WebDirect and its page, input typed in the console. */
public class RunTest {
	private IProject project;
	private IFile hello;

	@Before
	public void setUp() throws Exception {
		project = Build.newProject();
		Build.remoteCompiler(project);
		// The incremental build through the remote compiler writes HELLO.class before any launch.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		hello = Build.source(project, "hello.cbl");
	}

	@After
	public void tearDown() throws Exception {
		Build.removeLaunches();
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunchConfiguration configuration : manager.getLaunchConfigurations(manager.getLaunchConfigurationType("VelteraConfigurationType"))) {
			configuration.delete();
		}
		ExternalToolManager.getInstance(RemoteCompilerManager.class).stop(false);
		VelteraEditorPlugin.getDefault().getPreferenceStore().setToDefault("veltera.rundebugas");
		VelteraEditorPlugin.getDefault().getPreferenceStore().setToDefault("veltera.jetty.port");
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser").remove("browser-choice");
		project.delete(true, true, null);
	}

	private static ILaunchShortcut shortcut(String id) throws Exception {
		// Instantiates the class of the extension with a matching id; returns null when no
		// extension has that id.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts")) {
			if (id.equals(e.getAttribute("id"))) {
				return (ILaunchShortcut) e.createExecutableExtension("class");
			}
		}
		return null;
	}

	@Test
	public void runAsVelteraRunsTheProgramWhichReadsWhatIsTypedInItsConsole() throws Exception {
		shortcut("com.veltera.plugins.editor.launch.shortcut").launch(new StructuredSelection(hello), "run");
		// A one-element array lets the lambda hand the process out of waitFor.
		IProcess[] found = new IProcess[1];
		TestProjects.waitFor(60, () -> {
			for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
				// The launch is taken once its configuration, named after the program ID HELLO,
				// has a single process; the wait also needs that process's console.
				if (launch.getLaunchConfiguration().getName().equals("HELLO") && launch.getProcesses().length == 1) {
					found[0] = launch.getProcesses()[0];
				}
			}
			return found[0] != null && DebugUITools.getConsole(found[0]) != null;
		});
		IProcess process = found[0];
		assertEquals(VelteraProcess.VELTERA_PROCESS_TYPE, process.getAttribute(IProcess.ATTR_PROCESS_TYPE));
		// Input is typed only after the process has a console line tracker.
		TestProjects.waitFor(60, () -> ((VelteraProcess) process).getConsoleLineTracker() != null);

		// a line typed in the process console is the program's input
		((IOConsole) DebugUITools.getConsole(process)).getInputStream().appendData("Ada\n");
		TestProjects.waitFor(60, process::isTerminated);
		TestProjects.waitFor(60, () -> ((IOConsole) DebugUITools.getConsole(process)).getDocument().get().contains("Hello Ada     #042"));
	}

	@Test
	public void runConfigurationsShowTheRunClasspathAndEnvironmentTabs() throws Exception {
		ILaunchConfiguration configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("VelteraConfigurationType").newInstance(null, "HELLO").doSave();
		Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		List<String> tabs = new ArrayList<String>();
		// The dialog opened below is modal and blocks until it is closed, so this timer is queued
		// first. After 3 seconds it reads the tab names of the dialog's first CTabFolder and then
		// closes the dialog.
		Display.getCurrent().timerExec(3000, () -> {
			Shell dialog = Display.getCurrent().getActiveShell();
			for (CTabItem item : TestProjects.controls(dialog, CTabFolder.class).get(0).getItems()) {
				tabs.add(item.getText());
			}
			dialog.close();
		});
		DebugUITools.openLaunchConfigurationDialog(window, configuration, "org.eclipse.debug.ui.launchGroup.run", null);
		// Only the first four tabs are compared, so any tabs after Environment do not matter.
		assertEquals(List.of("Run", "Profiler", "Class path", "Environment"), tabs.subList(0, 4));
	}

	@Test
	public void webDirectIsOfferedOnlyWithItsLicence() throws Exception {
		// With this run-as preference value, the launchable adapter exists but the WebDirect one
		// does not.
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.rundebugas", 3);
		assertNotNull(Platform.getAdapterManager().getAdapter(hello, VelteraLaunchable.class));
		assertNull(Platform.getAdapterManager().getAdapter(hello, VelteraWD2Launchable.class));
	}

	/** Behind the WebDirect licence check: the launch serves the program's page on the WebDirect port. */
	@Test
	public void webDirectLaunchServesTheProgramOutputAsAPage() throws Exception {
		// Worked example: WS-N is 40 + 2 = 42, shown as PIC 9(3) "042", so the page should contain
		// "Sum 042".
		IFile web = TestProjects.file(PluginUtilities.getSourceFolder(project), "web.cbl", "       IDENTIFICATION DIVISION.\n"
				+ "       PROGRAM-ID. web.\n"
				+ "       DATA DIVISION.\n"
				+ "       WORKING-STORAGE SECTION.\n"
				+ "       01 WS-N PIC 9(3) VALUE 40.\n"
				+ "       PROCEDURE DIVISION.\n"
				+ "       MAIN.\n"
				+ "           ADD 2 TO WS-N\n"
				+ "           DISPLAY \"Sum \" WS-N\n"
				+ "           STOP RUN.\n");
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		int port = TestProjects.freePort();
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.jetty.port", port);
		// Stored in the workbench browser preferences and removed again in tearDown.
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser").putInt("browser-choice", 0);
		shortcut("com.veltera.plugins.editor.launch.wd2Shortcut").launch(new StructuredSelection(web), "run");
		String[] page = new String[1];
		TestProjects.waitFor(60, () -> {
			// PROGRAM=WEB is the program ID in upper case. An IOException means the page is not
			// served yet, so the loop polls again.
			try (InputStream in = new URL("http://127.0.0.1:" + port + "/zk?PROGRAM=WEB").openStream()) {
				page[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException notYet) {
			}
			return page[0] != null;
		});
		// The page itself is the failure message, showing what was served.
		assertTrue(page[0], page[0].contains("<pre>Sum 042"));
		// the launch then opens the program's page in the (internal) web browser
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The browser editor is recognised by its tooltip, which is the page's URL; the editors
		// are then closed so later tests start without them.
		TestProjects.waitFor(30, () -> Arrays.stream(activePage.getEditorReferences())
				.anyMatch(e -> e.getTitleToolTip().equals("http://127.0.0.1:" + port + "/zk?PROGRAM=WEB")));
		activePage.closeAllEditors(false);
	}
}
