/*
 * Tests that start the plugin's server tools through workbench commands and check them by probing
 * their TCP ports and reading their launch consoles. setUp picks a free port, points the
 * application server's host and port preferences at localhost and creates a temporary directory
 * for the config files that file writes. tearDown stops every tool manager, resets each key in
 * KEYS, unregisters every remote server and empties and removes that directory. startAppServer and
 * listening are shared by most tests, so each server check waits for the port state rather than
 * for the command.
 */
package com.veltera.plugins.editor.tests.tools;

import static com.veltera.plugins.editor.tests.tools.Ui.CMD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.RemoteServersView;

/** Remote servers, the application server, the load balancer and the remote compiler. */
public class ServersTest {
	/**
	 * Every preference a test here may set. tearDown resets each one to its default so that
	 * settings do not carry over into the next test.
	 */
	private static final String[] KEYS = { "veltera.appserver.hostname", "veltera.appaserver.portnumber",
			"veltera.appserver.conffile", "veltera.balancer.propfile", "veltera.remotecompiler.conffile" };
	private final IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
	private final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	/**
	 * A fresh free port per test, for the application server.
	 */
	private int port;
	private File dir;

	@Before
	public void setUp() throws Exception {
		port = TestProjects.freePort();
		store.setValue("veltera.appserver.hostname", "localhost");
		store.setValue("veltera.appaserver.portnumber", port);
		// Holds only plain files, so tearDown can delete them and then the now-empty directory.
		dir = Files.createTempDirectory("servers").toFile();
	}

	@After
	public void tearDown() throws Exception {
		// Managers are stopped before preferences are reset, so no tool keeps running on a test's
		// port.
		ExternalToolManager.stopAllManagers();
		for (String key : KEYS) {
			store.setToDefault(key);
		}
		for (RemoteServer rs : RemoteServerManager.getInstance().getServers()) {
			RemoteServerManager.getInstance().removeRemoteServer(rs);
		}
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/**
	 * The lambda connects to localhost:port and returns non-null only when the outcome matches
	 * expected. It returns the socket when a listener was expected and the IOException when
	 * refusal was expected, and null otherwise. The socket is closed at once by
	 * try-with-resources.
	 */
	private static void listening(int port, boolean expected) throws Exception {
		Ui.waitFor(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return expected ? s : null;
			} catch (IOException e) {
				return expected ? null : e;
			}
		});
	}

	/**
	 * Writes text as UTF-8, as Files.writeString does, and returns the File so its path can go
	 * into a preference.
	 */
	private File file(String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/**
	 * Returns the launch only after the configured port accepts a connection.
	 */
	private ILaunch startAppServer() throws Exception {
		ILaunch launch = Ui.started(() -> Ui.execute(CMD + "startAppServer"));
		listening(port, true);
		return launch;
	}

	@Test
	public void appServerStartsRestartsAndStopsOnTheConfiguredPort() throws Exception {
		ILaunch first = startAppServer();
		Ui.console(first, "Application server on localhost/127.0.0.1:" + port);
		ILaunch second = Ui.started(() -> Ui.execute(CMD + "restartAppServer"));
		// A restart yields a new launch. The first one terminates while the port is listening
		// again.
		assertNotSame(first, second);
		Ui.waitFor(() -> first.isTerminated() ? first : null);
		listening(port, true);
		Ui.execute(CMD + "stopAppServer");
		Ui.waitFor(() -> second.isTerminated() ? second : null);
		// After the stop, the second launch terminates and the port refuses connections.
		listening(port, false);
	}

	@Test
	public void remoteServersViewAddsAServerAndLogsInToShowAndModifyItsSettings() throws Exception {
		// The app server's conffile preference becomes -c/ followed by the path of a properties
		// file with one entry for ann, whose password pw the login below uses.
		store.setValue("veltera.appserver.conffile", "-c/" + file("as.properties", "user.ann=pw\n").getPath());
		startAppServer();
		IWorkbenchPage page = window.getActivePage();
		RemoteServersView view = (RemoteServersView) page.showView(RemoteServersView.ID);
		// The new-server dialog's first three text fields take the name, host and port.
		Ui.execute(CMD + "newRemoteServer", s -> {
			Text[] t = TestProjects.controls(s, Text.class).toArray(new Text[0]);
			t[0].setText("srv");
			t[1].setText("localhost");
			t[2].setText("" + port);
			Ui.ok(s);
		});
		RemoteServer rs = RemoteServerManager.getInstance().getServer("srv");
		assertTrue(rs.isConnected());
		// Finds the tree whose first item shows the server's label, selects that item and
		// activates the view, so the next command acts on this server.
		Tree tree = TestProjects.controls(window.getShell(), Tree.class).stream()
				.filter(t -> t.getItemCount() > 0 && t.getItem(0).getText().equals(rs.toString())).findFirst().get();
		tree.setSelection(tree.getItem(0));
		page.activate(view);

		// a refused login asks again
		Ui.execute(CMD + "modifyRemoteServerProperties", s -> login(s, "wrong"), s -> login(s, "pw"), s -> {
			Ui.answer(in -> {
				TestProjects.controls(in, Text.class).get(0).setText("Web");
				Ui.ok(in);
			});
			Ui.click(s, IsresourceBundle.getString("add_lbl"));
			Ui.ok(s);
		});
		// Waits until the server's settings report a mode named Web.
		Ui.waitFor(() -> rs.getSettings(true).hasMode("Web", false) ? rs : null);

		// A one-slot array lets the lambda hand the combo items back out.
		String[][] modes = new String[1][];
		// The window and view are activated again after the dialogs, so the show command sees the
		// view and its selection.
		window.getShell().forceActive();
		page.activate(view);
		Ui.execute(CMD + "showRemoteServerProperties", s -> {
			modes[0] = TestProjects.controls(s, Combo.class).get(0).getItems();
			// Cancel closes the dialog without changing the server.
			Ui.press(s, IDialogConstants.CANCEL_ID);
		});
		assertTrue(Arrays.asList(modes[0]).contains("Web"));
		page.hideView(view);
	}

	/**
	 * The first text field takes the user name and the second the password.
	 */
	private static void login(org.eclipse.swt.widgets.Shell s, String password) {
		TestProjects.controls(s, Text.class).get(0).setText("ann");
		TestProjects.controls(s, Text.class).get(1).setText(password);
		Ui.ok(s);
	}

	@Test
	public void projectMenuConnectsTheProjectToAConnectedServer() throws Exception {
		startAppServer();
		// Registered under the name Srv63. The check below expects the stored value in lower case,
		// "srv63".
		RemoteServer rs = new RemoteServer("Srv63", "localhost", port);
		RemoteServerManager.getInstance().addRemoteServer(rs);
		IProject project = TestProjects.velteraProject("Connected");
		try {
			((ISetSelectionTarget) window.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER))
					.selectReveal(new StructuredSelection(project));
			// Walks every org.eclipse.ui.menus element and its children depth-first through
			// descendants, to find the dynamic contribution with this id.
			IConfigurationElement dynamic = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus"))
					.flatMap(ServersTest::descendants)
					.filter(d -> "com.veltera.plugins.editor.menus.remoteServers".equals(d.getAttribute("id"))).findFirst().get();
			CompoundContributionItem item = (CompoundContributionItem) dynamic.createExecutableExtension("class");
			((IWorkbenchContribution) item).initialize(window);
			// The contribution fills a throwaway pop-up menu at index 0. Its first item's submenu
			// lists the servers once Show fires.
			Menu menu = new Menu(window.getShell(), SWT.POP_UP);
			item.fill(menu, 0);
			Menu servers = menu.getItem(0).getMenu();
			servers.notifyListeners(SWT.Show, new Event());
			MenuItem check = Arrays.stream(servers.getItems()).filter(i -> i.getText().equals("Srv63")).findFirst().get();
			// The selection state is set before the Selection event, as a click on a check item
			// does.
			check.setSelection(true);
			check.notifyListeners(SWT.Selection, new Event());
			assertEquals("srv63", PluginUtilities.getPersistentProperty(project, "Default", "connected_to_server"));
			menu.dispose();
		} finally {
			// Runs even when an assertion fails, so the project never outlives the test.
			project.delete(true, true, null);
		}
	}

	/**
	 * Pre-order: the element itself, then each child's subtree in order.
	 */
	private static Stream<IConfigurationElement> descendants(IConfigurationElement e) {
		return Stream.concat(Stream.of(e), Arrays.stream(e.getChildren()).flatMap(ServersTest::descendants));
	}

	@Test
	public void loadBalancerHandsClientsToItsServerAndRefusesEveryLicenceKey() throws Exception {
		startAppServer();
		int lbPort = TestProjects.freePort();
		// The balancer's properties give it its own free port and a single server entry pointing
		// at the application server's port.
		store.setValue("veltera.balancer.propfile", file("lb.properties",
				"veltera.balancer.port=" + lbPort + "\nveltera.balancer.server.1=localhost:" + port + ",1\n").getPath());
		ILaunch lb = Ui.started(() -> Ui.execute(CMD + "startLoadBalancer"));
		Ui.console(lb, "Load balancer on localhost/127.0.0.1:" + lbPort + " for 1 servers");
		RemoteServer rs = new RemoteServer("balanced", "localhost", lbPort);
		// A RemoteServer on the balancer's port reaches the application server, whose settings
		// name localhost.
		assertTrue(rs.isConnected());
		assertEquals("localhost", rs.getSettings(true).getName());

		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window.getShell(),
				"com.veltera.plugins.editor.preferences.LoadBalancerPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Set inside the answering lambda, which runs while the licence dialog is open.
		boolean[] refused = new boolean[1];
		Ui.answer(s -> {
			TestProjects.controls(s, Text.class).get(0).setText("ANY-KEY-0000");
			// The OK button is found by its data, OK_ID, rather than its label. The key counts as
			// refused when OK stays disabled after it is typed.
			Button ok = TestProjects.controls(s, Button.class).stream().filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get();
			refused[0] = !ok.isEnabled();
			Ui.press(s, IDialogConstants.CANCEL_ID);
		});
		Ui.click(dialog.getShell(), IsresourceBundle.getString("insert_new_license_lbl"));
		assertTrue(refused[0]);
		dialog.close();
		Ui.execute(CMD + "stopLoadBalancer");
		// Stopping the balancer closes its port.
		listening(lbPort, false);
	}

	@Test
	public void remoteCompilerServerStartsAndStopsOnTheConfiguredPort() throws Exception {
		int rcPort = TestProjects.freePort();
		// The XML config sets host, port and outputFolder, the output folder being the test's
		// temporary directory.
		store.setValue("veltera.remotecompiler.conffile", file("remoteCompiler.xml", "<remoteCompiler hostName=\"localhost\" portNumber=\""
				+ rcPort + "\" outputFolder=\"" + dir.getPath() + "\"/>").getPath());
		ILaunch rc = Ui.started(() -> Ui.execute(CMD + "startRemoteCompiler"));
		listening(rcPort, true);
		Ui.execute(CMD + "restartRemoteCompiler");
		// The restart ends the first launch, and the port is listening again before the stop
		// closes it.
		Ui.waitFor(() -> rc.isTerminated() ? rc : null);
		listening(rcPort, true);
		Ui.execute(CMD + "stopRemoteCompiler");
		listening(rcPort, false);
	}
}
