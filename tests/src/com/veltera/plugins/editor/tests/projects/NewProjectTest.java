/*
 * Tests the new-project wizard and the system copybooks that VelteraEditorPlugin.addSystemFiles
 * puts into a project's first copy folder. Copies are compared with the copy entries of the
 * com.veltera.plugins.libraries bundle, with trailing whitespace stripped on both sides. The
 * copybook preference page decides which copybooks are installed; tearDown resets that preference
 * and deletes any project made.
 */
package com.veltera.plugins.editor.tests.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.preferences.SystemCopyBooksPreferencePage;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.wizards.VelteraNewProjectWizard;

/** The new-project wizard, and the system copybooks it installs. */
public class NewProjectTest {
	/**
	 * Null until a test creates a project; tearDown deletes only a non-null one.
	 */
	private IProject project;

	@After
	public void tearDown() throws Exception {
		VelteraEditorPlugin.getDefault().getPreferenceStore().setToDefault("veltera.systemcopybooks");
		if (project != null) {
			project.delete(true, true, null);
		}
	}

	/**
	 * Reads copy/<name> from the libraries bundle and strips trailing whitespace; an entry missing
	 * from the bundle makes getEntry return null, and the openStream call fails.
	 */
	private static String bundleCopy(String name) throws Exception {
		Bundle libraries = Platform.getBundle("com.veltera.plugins.libraries");
		return Ui.text(libraries.getEntry("copy/" + name).openStream()).stripTrailing();
	}

	/** A copy of a text file gets the project's line delimiters, with none after its last line. */
	private static String copy(IFile file) throws Exception {
		return Ui.text(file).stripTrailing();
	}

	@Test
	public void newProjectWizardCreatesAVelteraProjectWithTheSystemCopybooks() throws Exception {
		// With this IDE preference at "never", finishing the wizard does not switch perspective.
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide").put("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION", "never");
		WizardDialog[] dialog = new WizardDialog[1];
		// An empty selection leaves the wizard with no project chosen in advance.
		VelteraNewProjectWizard wizard = (VelteraNewProjectWizard) Ui.newWizard("VelteraNewWizard", StructuredSelection.EMPTY, dialog);
		assertTrue(wizard.performFinish());
		dialog[0].close();
		// The project is taken from the wizard once its dialog is closed.
		project = wizard.getNewProject();

		assertTrue(project.hasNature(PluginUtilities.VELTERA_NATURE_ID));
		assertTrue(project.hasNature(PluginUtilities.VELTERA_NATURE_EXT_ID));
		// The velteRa builder must be the first command of the build spec.
		assertEquals("com.veltera.plugins.editor.VelteraEditor.VelteraBuilder", project.getDescription().getBuildSpec()[0].getBuilderName());
		// a new project starts in the default modes, with the folders its settings name
		assertEquals("Debug", PluginUtilities.getCurrentSettingMode(project));
		assertEquals("Run", PluginUtilities.getCurrentSettingMode(project, true));
		assertTrue(PluginUtilities.getSourceFolder(project).exists());
		// The output folder is the one named by the Debug -od= setting.
		assertTrue(project.getFolder(PluginUtilities.getPersistentProperty(project, "Debug", "-od=")).exists());
		assertTrue(PluginUtilities.getPersistentProperty(project, "Default", "veltera.exclfilterexts") != null);
		IContainer[] copyFolders = PluginUtilities.getCopyFolders(project, "Debug");
		// Each system copybook in the first copy folder must equal the bundle's copy; the name is
		// the assertion message, so a failure says which one.
		for (String name : VelteraEditorPlugin.SYSTEM_COPY_BOOKS) {
			assertEquals(name, bundleCopy(name), copy(copyFolders[0].getFile(new org.eclipse.core.runtime.Path(name))));
		}
	}

	@Test
	public void onlyTheCopybooksChosenOnThePreferencePageAreInstalledAndExistingOnesAreKept() throws Exception {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Ui.shell(),
				"com.veltera.plugins.editor.preferences.SystemCopyBooksPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		SystemCopyBooksPreferencePage page = (SystemCopyBooksPreferencePage) dialog.getSelectedPage();
		Tree tree = TestProjects.controls(page.getControl(), Tree.class).get(0);
		for (TreeItem item : tree.getItems()) {
			// Only isgui.def and SQLCA are left checked, so performOk stores "isgui.def,SQLCA", in
			// the order the tree lists them.
			item.setChecked(item.getText().equals("isgui.def") || item.getText().equals("SQLCA"));
		}
		page.performOk();
		dialog.close();
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		assertEquals("isgui.def,SQLCA", store.getString("veltera.systemcopybooks"));

		project = TestProjects.velteraProject("SystemCopybooks");
		PluginUtilities.setPersistentProperty(project, "Debug", "-sp=", "copy");
		// The project's own SQLCA exists before system files are added, to test whether it is
		// kept.
		IFile own = TestProjects.file(project, "copy/SQLCA", "       01 MY-SQLCA PIC X.\n");
		// Without overwrite, the existing SQLCA keeps its text, isgui.def is added and the
		// unchosen fonts.def is not.
		VelteraEditorPlugin.addSystemFiles(project, false);
		assertEquals("       01 MY-SQLCA PIC X.\n", Ui.text(own));
		assertEquals(bundleCopy("isgui.def"), copy(project.getFile("copy/isgui.def")));
		assertFalse(project.getFile("copy/fonts.def").exists());
		// The folder then holds exactly the two chosen names, compared after sorting.
		assertEquals(Arrays.asList("SQLCA", "isgui.def"), Arrays.asList(Arrays.stream(project.getFolder("copy").members()).map(r -> r.getName()).sorted().toArray()));
		// with overwrite the project's copy is replaced
		VelteraEditorPlugin.addSystemFiles(project, true);
		// With overwrite, the project's SQLCA takes the bundle's text.
		assertEquals(bundleCopy("SQLCA"), copy(own));
	}
}
