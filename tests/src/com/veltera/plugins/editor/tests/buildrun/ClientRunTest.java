/*
 * Runs hello.cbl through a thin-client launch. setUp builds the class with the remote compiler,
 * then starts the application server on a free port with the output folder as its working
 * directory. The test launches a client at that host and port. tearDown ends the launches, calls
 * stopAllManagers and restores the three server preferences in KEYS.
 */
package com.veltera.plugins.editor.tests.buildrun;


import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.console.IOConsole;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.tests.TestProjects;

/** A thin-client launch configuration runs a program on the application server. */
public class ClientRunTest {
	/**
	 * The preferences setUp changes, reset to their defaults after each test.
	 */
	private static final String[] KEYS = { "veltera.appserver.hostname", "veltera.appaserver.portnumber",
			"veltera.appserver.workdir" };
	private final IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
	private IProject project;

	@Before
	public void setUp() throws Exception {
		project = Build.newProject();
		Build.remoteCompiler(project);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		int port = TestProjects.freePort();
		store.setValue("veltera.appserver.hostname", "localhost");
		store.setValue("veltera.appaserver.portnumber", port);
		// The server's working folder is the output folder, where the build put HELLO.class.
		store.setValue("veltera.appserver.workdir", Build.output(project, "").getLocation().toOSString());
		Build.execute("com.veltera.plugins.editor.commands.startAppServer");
		Build.listening("localhost", port);
	}

	@After
	public void tearDown() throws Exception {
		Build.removeLaunches();
		ExternalToolManager.stopAllManagers();
		for (String key : KEYS) {
			store.setToDefault(key);
		}
		project.delete(true, true, null);
	}

	@Test
	public void clientRunsTheProgramOnTheAppServerAndSendsItWhatIsTyped() throws Exception {
		ILaunchConfigurationWorkingCopy client = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.veltera.plugins.editor.VelteraClientConfigurationType").newInstance(null, "client");
		client.setAttribute("clienthost", store.getString("veltera.appserver.hostname"));
		// The port was stored as an int; getString reads it back as text for the launch attribute.
		client.setAttribute("clientport", store.getString("veltera.appaserver.portnumber"));
		// The argument is the program ID in upper case, the name of its class.
		client.setAttribute("arguments", "HELLO");
		client.setAttribute("process_factory_id", "com.veltera.plugins.processFactory");
		IProcess process = client.launch(ILaunchManager.RUN_MODE, null).getProcesses()[0];
		TestProjects.waitFor(60, () -> DebugUITools.getConsole(process) != null);
		IOConsole console = (IOConsole) DebugUITools.getConsole(process);
		// The typed line answers the program's ACCEPT of WS-NAME.
		console.getInputStream().appendData("Ada\n");
		TestProjects.waitFor(60, process::isTerminated);
		TestProjects.waitFor(60, () -> console.getDocument().get().contains("Hello Ada     #042"));
	}
}
