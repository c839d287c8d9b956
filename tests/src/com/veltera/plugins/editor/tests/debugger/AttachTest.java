/*
 * Tests three debug paths, using the project, launch, target and helpers inherited from
 * SessionFixture. The first reloads recompiled classes into a running debug session and answers
 * the dialog shown for a class that cannot be reloaded. The second starts the program in its own
 * JVM and attaches a remote debug launch to it on a free port. The third turns on the
 * external-debugger preference and drives that debugger by writing commands into its process
 * input. stopRemote resets the preference and destroys any remote process after each test.
 */
package com.veltera.plugins.editor.tests.debugger;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.console.TextConsole;
import org.junit.After;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;

/** Other ways to debug: class reload, attaching to a running program, the external debugger. */
public class AttachTest extends SessionFixture {

	/**
	 * Set only by the attach test; stays null in the others.
	 */
	private Process remote;

	@After
	public void stopRemote() {
		// Resets the preference so later tests use the built-in debugger.
		VelteraEditorPlugin.getDefault().getPreferenceStore().setToDefault("veltera.useextdebug");
		if (remote != null)
			remote.destroy();
	}

	@Test
	public void recompiledClassesAreReloadedIntoTheSession() throws Exception {
		start();
		String bin = project.getLocation().append("bin").toOSString() + File.separator;
		// Reloading a class that exists passes without any dialog.
		target.reloadClasses(new String[] {bin + "PROG"});
		// a class that cannot be reloaded is reported, with the choice to go on
		String[] reported = new String[1];
		// Registered before the failing reload so the dialog is answered when it appears; Continue
		// keeps the session going.
		whenOpen("Unable to reload class " + bin + "MISSING/PROG", s -> {
			reported[0] = s.getText();
			click(TestProjects.button(s, "Continue"));
		});
		target.reloadClasses(new String[] {bin + "MISSING/PROG"});
		// Waits until the dialog has been handled, so its message has been captured.
		TestProjects.waitFor(20, () -> reported[0] != null);
		execute("com.veltera.plugins.editor.commands.continue", null);
		TestProjects.waitFor(20, () -> launch.isTerminated());
	}

	@Test
	public void attachToAProgramRunningElsewhere() throws Exception {
		compile();
		// The same port goes to the program as the veltera.debug.port property and to the remote
		// configuration below.
		int port = TestProjects.freePort();
		remote = new ProcessBuilder(PluginUtilities.getJavaCmd(project), "-Dveltera.debug.port=" + port, "-cp",
				PluginUtilities.getVelteraLibraryPath(project) + File.pathSeparator + project.getLocation().append("bin"),
				"com.veltera.invoke.Isrun", "PROG").start();
		ILaunchConfigurationWorkingCopy wc = configuration("com.veltera.plugins.editor.VelteraRemoteConfigurationType");
		wc.setAttribute("remotehost", "localhost");
		wc.setAttribute("remoteport", port);
		// The third argument turns off the build before launching.
		launch = wc.launch("debug", null, false);
		TestProjects.waitFor(20, () -> launch.getDebugTarget() != null);
		target = (VelteraDebugTarget) launch.getDebugTarget();
		stoppedAt(11);
		execute("com.veltera.plugins.editor.commands.continue", null);
		TestProjects.waitFor(20, () -> launch.isTerminated());
		// The remote JVM has to end with exit status 0 once the debugger lets it continue.
		assertEquals(0, remote.waitFor());
		// the program's output came to the velteRa console through the debugger
		TestProjects.waitFor(20, () -> VelteraEditorPlugin.getDefault().getConsole().getDocument().get().contains("HELLO\n008\nWORLD\n"));
	}

	@Test
	public void theExternalDebuggerTakesCommandsInItsConsole() throws Exception {
		VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.useextdebug", true);
		compile();
		launch = configuration("VelteraConfigurationType").launch("debug", null, false);
		// The launch holds two processes; the second is the external debugger, whose console is
		// used below.
		assertEquals(2, launch.getProcesses().length);
		IProcess debugger = launch.getProcesses()[1];
		TestProjects.waitFor(20, () -> DebugUITools.getConsole(debugger) != null);
		IDocument console = ((TextConsole) DebugUITools.getConsole(debugger)).getDocument();
		TestProjects.waitFor(20, () -> console.get().contains("Stopped"));
		// Commands go in through the debugger's standard input, one per line.
		debugger.getStreamsProxy().write("display WS-A\ncontinue\n");
		TestProjects.waitFor(20, () -> launch.isTerminated() && console.get().contains("finished"));
		// The whole console transcript is compared, so any extra output fails the test.
		assertEquals("Stopped at PROG line 11\nWS-A = HELLO\nProgram finished at PROG line 15\n", console.get());
	}
}
