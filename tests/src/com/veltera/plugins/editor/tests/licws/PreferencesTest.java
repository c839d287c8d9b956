/*
 * Exercises the installations list and the velteRa preference pages through real dialogs opened
 * without blocking. The installations setting is stored as the index of the chosen row followed by
 * the rows, separated by ';', with name and path in each row separated by ','. The test seeds that
 * string, then chooses rows with simulated checkbox clicks and removes rows with the Remove
 * button. After each Apply and Close it compares the stored string or project property. cleanUp
 * resets the setting and deletes any project a test made.
 */
package com.veltera.plugins.editor.tests.licws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.rts.RuntimeProperties;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.preferences.VelteraPreferenceInitializer;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;

/** The installations list and the velteRa preference pages. */
public class PreferencesTest {

	private static final String INSTALLED = VelteraPreferenceInitializer.INSTALLED_VELTERA;
	private static final String EMBEDDED = VelteraPreferenceInitializer.EMBEDDED_VELTERA;
	private final IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
	private IProject project;

	@After
	public void cleanUp() throws Exception {
		// Resets the installations setting so later tests see the default list.
		store.setToDefault(INSTALLED);
		if (project != null) {
			project.delete(true, true, null);
		}
	}

	/**
	 * Sets the row's check and fires Selection with detail CHECK, as a checkbox click sends, so
	 * the page's listener can react by clearing the other rows.
	 */
	private static void check(Tree tree, int row) {
		Event e = new Event();
		e.item = tree.getItem(row);
		e.detail = SWT.CHECK;
		tree.getItem(row).setChecked(true);
		tree.notifyListeners(SWT.Selection, e);
	}

	/** The list read from the setting, removing and choosing rows, per workspace and project. */
	@Test
	public void installationsAreListedChosenAndStored() throws Exception {
		// A temporary directory with a lib subdirectory stands as a second installation; the
		// expected row names it by the version that RuntimeProperties reports.
		File inst = Files.createTempDirectory("licws-inst").toFile();
		new File(inst, "lib").mkdir();
		String row = RuntimeProperties.getFullVersionNumber() + "," + inst.getPath();
		// an index past the last row falls back to the embedded installation
		store.setValue(INSTALLED, "2;" + EMBEDDED + ";Old," + inst.getPath());
		String id = "com.veltera.plugins.editor.preferences.InstalledisCOBOLPreferencePage";
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The second Tree in the dialog is the installations list.
		Tree tree = TestProjects.controls(dialog.getShell(), Tree.class).get(1);
		assertEquals(2, tree.getItemCount());
		assertEquals(EMBEDDED, tree.getItem(0).getText(0));
		// the name is the version the installation's runtime gives
		assertEquals(row, tree.getItem(1).getText(0) + "," + tree.getItem(1).getText(1));
		assertTrue(tree.getItem(0).getChecked());
		// Checking row 1 must uncheck row 0; only one row is chosen at a time.
		check(tree, 1);
		assertFalse(tree.getItem(0).getChecked());
		Dialogs.press(TestProjects.button(dialog.getShell(), "Apply and Close"));
		// Stored as index 1, then the embedded row, then the new row, now named by the reported
		// version instead of "Old".
		assertEquals("1;" + EMBEDDED + ";" + row, store.getString(INSTALLED));

		project = TestProjects.velteraProject("licwsInstallation");
		String page = "com.veltera.plugins.editor.properties.InstalledisCOBOLPage";
		dialog = PreferencesUtil.createPropertyDialogOn(null, project, page, new String[] { page }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The project page has the same layout, so the second Tree is again the list.
		tree = TestProjects.controls(dialog.getShell(), Tree.class).get(1);
		// the project follows the workspace's choice until it has its own
		assertTrue(tree.getItem(1).getChecked());
		check(tree, 0);
		Dialogs.press(TestProjects.button(dialog.getShell(), "Apply and Close"));
		// The project's choice is stored as a persistent property, here row 0.
		assertEquals("0", PluginUtilities.getPersistentProperty(project, "Default", "veltera.prjinstallediscobol"));

		// the embedded row stays; removing the chosen row chooses the embedded one
		dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		tree = TestProjects.controls(dialog.getShell(), Tree.class).get(1);
		tree.setSelection(tree.getItem(0));
		// Removing row 0, the embedded installation, does nothing, and the count stays 2.
		Dialogs.press(TestProjects.button(dialog.getShell(), IsresourceBundle.getString("remove_lbl")));
		assertEquals(2, tree.getItemCount());
		tree.setSelection(tree.getItem(1));
		// Removing the checked row 1 leaves one row, and the embedded row becomes checked.
		Dialogs.press(TestProjects.button(dialog.getShell(), IsresourceBundle.getString("remove_lbl")));
		assertEquals(1, tree.getItemCount());
		assertTrue(tree.getItem(0).getChecked());
		Dialogs.press(TestProjects.button(dialog.getShell(), "Apply and Close"));
		// The stored string now holds index 0 and the embedded row only.
		assertEquals("0;" + EMBEDDED, store.getString(INSTALLED));
		new File(inst, "lib").delete();
		inst.delete();
	}

	/** Every velteRa preference page of the workbench opens and is valid as it starts. */
	@Test
	public void preferencePagesOpen() {
		// Each page is opened alone and without blocking. It must have a control and report itself
		// valid before the dialog is closed and the next page opened.
		for (String id : new String[] { "com.veltera.plugins.editor.preferences.VelteraPreferencePage",
				"VelteraEditorPreferencesPage", "com.veltera.plugins.editor.preferences.SyntaxColoringPreferencePage",
				"com.veltera.plugins.editor.preferences.ContentAssistPreferencePage",
				"com.veltera.plugins.editor.preferences.BuildPreferencePage",
				"com.veltera.plugins.editor.preferences.NewProjectPreferencePage",
				"com.veltera.plugins.editor.preferences.RunDebugPreferencePage",
				"com.veltera.plugins.editor.preferences.StartupShutdownPreferencePage",
				"com.veltera.plugins.editor.preferences.DocumentationPreferencePage" }) {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			IPreferencePage page = (IPreferencePage) dialog.getSelectedPage();
			assertNotNull(id, page.getControl());
			assertTrue(id, page.isValid());
			dialog.close();
		}
	}
}
