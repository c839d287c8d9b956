/*
 * Tests that the tool preference pages write through to the preference store and the tool
 * managers, and that the stored values reach launched tools. open shows a page without blocking,
 * so each test edits the page's widgets directly and then confirms it. tearDown stops every
 * manager and restores the GifeManager environment, the keys these tests touch, and the look and
 * feel saved in systemLaf. JUnit builds a new instance for each test, so systemLaf holds the look
 * and feel from before that test ran.
 */
package com.veltera.plugins.editor.tests.tools;

import static com.veltera.plugins.editor.tests.tools.Ui.CMD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.lafs.LookAndFeelDescriptor;
import com.veltera.plugins.editor.lafs.LookAndFeelManager;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.GifeManager;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.EnvironmentItem;

/** The tools' environment and JVM-argument pages, and the look and feel of launched tools. */
public class ToolPreferencesTest {
	private static final String PAGES = "com.veltera.plugins.editor.preferences.";
	private final IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
	/**
	 * Captured when the instance is created, before the test changes it, so tearDown can put it
	 * back.
	 */
	private final LookAndFeelDescriptor systemLaf = LookAndFeelManager.getInstance().getCurrentLookAndFeel();

	@After
	public void tearDown() {
		ExternalToolManager.stopAllManagers();
		// An empty array clears any variables a test stored.
		ExternalToolManager.getInstance(GifeManager.class).setEnvironment(new EnvironmentItem[0]);
		store.setToDefault("veltera.gife.env.append");
		store.setToDefault("veltera.appserver.jvmargs");
		store.setToDefault("veltera.appaserver.portnumber");
		LookAndFeelManager.getInstance().setCurrentLookAndFeel(systemLaf);
	}

	/**
	 * Joins PAGES with the page's simple name to form the page id.
	 */
	private static PreferenceDialog open(String page) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), PAGES + page, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	@Test
	public void environmentPageStoresTheVariablesAndForgetsRemovedOnes() throws Exception {
		PreferenceDialog dialog = open("GifeEnvironmentPreferencePage");
		Table table = TestProjects.controls(dialog.getShell(), Table.class).get(0);
		// The values show that an '=' inside a value and an empty value both survive the store, as
		// the asserts below check.
		new TableItem(table, 0).setText(new String[] { "A", "b=c" });
		new TableItem(table, 0).setText(new String[] { "B", "" });
		// Choosing replace rather than append leaves getAppendEnvironment false.
		Ui.click(dialog.getShell(), IsresourceBundle.getString("replace_env_lbl"));
		Ui.ok(dialog.getShell());
		GifeManager gife = ExternalToolManager.getInstance(GifeManager.class);
		EnvironmentItem[] env = gife.getEnvironment();
		assertEquals(2, env.length);
		assertEquals("A", env[0].name);
		assertEquals("b=c", env[0].value);
		assertEquals("", env[1].value);
		assertFalse(gife.getAppendEnvironment());

		dialog = open("GifeEnvironmentPreferencePage");
		table = TestProjects.controls(dialog.getShell(), Table.class).get(0);
		assertEquals("b=c", table.getItem(0).getText(1));
		// Removing a row and pressing OK drops the variable from the manager and puts the key
		// veltera.gife.env1 back at its default.
		table.getItem(1).dispose();
		Ui.ok(dialog.getShell());
		assertEquals(1, gife.getEnvironment().length);
		assertTrue(store.isDefault("veltera.gife.env1"));
	}

	@Test
	public void jvmArgumentsOfTheAppServerPageReachTheServer() throws Exception {
		int port;
		// A ServerSocket on port 0 gets a free port from the system. It is closed at once so the
		// application server can bind that port.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		store.setValue("veltera.appaserver.portnumber", port);
		PreferenceDialog dialog = open("AppServerPreferencePage");
		Ui.text(dialog.getShell(), IsresourceBundle.getString("jvm_args_lbl"), "-Dtools.as.logging=true");
		Ui.ok(dialog.getShell());
		ILaunch server = Ui.started(() -> Ui.execute(CMD + "startAppServer"));
		Ui.console(server, "Application server");
		// Opening a connection should make the server print a connection line. The test takes that
		// line as proof that the JVM argument reached the server.
		new Socket("localhost", port).close();
		Ui.console(server, "Connection from");
	}

	@Test
	public void toolsStartWithTheLookAndFeelChosenOnThePage() throws Exception {
		PreferenceDialog dialog = open("LookAndFeelPreferencePage");
		// The look-and-feel tree is the one with three columns. Column 1 holds the class name, and
		// only the Nimbus row is left checked.
		Tree lafs = TestProjects.controls(dialog.getShell(), Tree.class).stream().filter(t -> t.getColumnCount() == 3).findFirst().get();
		for (TreeItem item : lafs.getItems()) {
			item.setChecked(item.getText(1).equals("javax.swing.plaf.nimbus.NimbusLookAndFeel"));
		}
		Ui.ok(dialog.getShell());
		assertEquals("javax.swing.plaf.nimbus.NimbusLookAndFeel", LookAndFeelManager.getInstance().getCurrentLookAndFeel().getClassName());
		String out = Ui.run(CMD + "utilities.cpk", "Look and feel", Ui::ok);
		assertTrue(out, out.contains("Look and feel: javax.swing.plaf.nimbus.NimbusLookAndFeel\n"));

		// a look and feel from a library finds its classes in the library
		File library = FileLocator.getBundleFileLocation(FrameworkUtil.getBundle(org.junit.Assert.class)).get();
		LookAndFeelManager.getInstance().setCurrentLookAndFeel(new LookAndFeelDescriptor("Lib", "org.junit.Assert", library.getPath()));
		out = Ui.run(CMD + "utilities.cpk", "Look and feel", Ui::ok);
		assertTrue(out, out.contains("Look and feel: org.junit.Assert\n"));
		LookAndFeelManager.getInstance().setCurrentLookAndFeel(new LookAndFeelDescriptor("Lib", "org.junit.Assert", "/none.jar"));
		out = Ui.run(CMD + "utilities.cpk", "Look and feel", Ui::ok);
		assertTrue(out, out.contains("Look and feel: org.junit.Assert (not on the class path)"));
	}
}
