/*
 * Tests workspace-level setup: the first-start wizard reached through WorkspaceInitialSettings,
 * the export and import wizards that carry workspace settings through a file, the startup hook's
 * question at shutdown, and the perspective. Modal dialogs are answered by callbacks given to
 * Dialogs.onNextShell before the call that opens them, followed by Dialogs.check. The tests share
 * the plugin's preference store and the workspace root, and each one puts back the preference
 * values, bundles and files it changed, in a finally block where it has one.
 */
package com.veltera.plugins.editor.tests.licws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraPerspective;
import com.veltera.plugins.editor.preferences.VelteraPreferenceInitializer;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.wizards.FileSelectionWizardPage;
import com.veltera.plugins.editor.wizards.NewWorkspaceInitializationWizard;
import com.veltera.plugins.editor.wizards.WorkspaceInitialSettings;

/** First-start initialisation, workspace settings export/import, the perspective. */
public class WorkspaceTest {

	/**
	 * Looks through every Table in the shell for the first row whose first column equals the
	 * option and returns whether it is checked. A missing option throws AssertionError, so an
	 * absent option fails the test instead of reading as unchecked.
	 */
	private static boolean checked(Shell shell, String option) {
		for (Table table : TestProjects.controls(shell, Table.class)) {
			for (TableItem item : table.getItems()) {
				if (option.equals(item.getText(0))) {
					return item.getChecked();
				}
			}
		}
		throw new AssertionError("no option " + option);
	}

	/** Behind the product-bundle check: the compatibility choice sets compiler options. */
	@Test
	public void firstStartWizardAppliesTheCompatibilityDefaults() throws Throwable {
		// A marker file in a fresh temp directory, handed to the wizard start; it is expected to
		// exist afterwards even though the wizard is cancelled.
		File marker = new File(Files.createTempDirectory("licws-ws").toFile(), ".isIDE");
		Dialogs.onNextShell(shell -> {
			// The wizard shell's data is its WizardDialog, which leads to the wizard through the
			// current page.
			IWizard wizard = ((WizardDialog) shell.getData()).getCurrentPage().getWizard();
			assertTrue(wizard instanceof NewWorkspaceInitializationWizard);
			// the DatabaseBridge page needs the EasyDB licence, which is refused
			assertNull(wizard.getPage("EasyDBOptionsPage"));
			// ACUCOBOL-GT compatibility checks -ca and -smat; switching to MicroFocus then clears
			// -ca and checks -cm, so each choice sets its own options.
			Dialogs.press(TestProjects.button(shell, "ACUCOBOL-GT compatibility"));
			assertTrue(checked(shell, "-ca"));
			assertTrue(checked(shell, "-smat"));
			Dialogs.press(TestProjects.button(shell, "MicroFocus compatibility"));
			assertFalse(checked(shell, "-ca"));
			assertTrue(checked(shell, "-cm"));
		});
		// Looked up with getDeclaredMethod and made accessible, so the call works whatever the
		// method's access.
		Method start = WorkspaceInitialSettings.class.getDeclaredMethod("startInitialWizard", File.class);
		start.setAccessible(true);
		start.invoke(new WorkspaceInitialSettings(), marker);
		Dialogs.check();
		// cancelled, the workspace is still marked as initialised
		assertTrue(marker.exists());
		marker.delete();
		marker.getParentFile().delete();
	}

	/**
	 * Creates the registered wizard, initialises it on the workbench with a null selection and
	 * creates, without opening, a WizardDialog for it, so its pages have controls and getContainer
	 * returns that dialog. An id missing from the registry makes findWizard return null and this
	 * throws.
	 */
	private static IWorkbenchWizard wizard(IWizardRegistry registry, String id) throws Exception {
		IWorkbenchWizard wizard = registry.findWizard(id).createWizard();
		wizard.init(PlatformUI.getWorkbench(), null);
		new WizardDialog(null, wizard).create();
		return wizard;
	}

	/** The settings go out to a file, and come back in from it, into the running workspace. */
	@Test
	public void workspaceSettingsGoOutAndComeBack() throws Throwable {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// The saved-settings value is kept so the finally block can restore it, since an export
		// records its file there.
		String saved = VelteraPreferenceInitializer.getValueFromPreferences(VelteraPreferenceInitializer.SAVED_SETTINGS_KEY, "");
		// Cast to the persistent store so save can push each change into the instance preferences.
		IPersistentPreferenceStore store = (IPersistentPreferenceStore) VelteraEditorPlugin.getDefault().getPreferenceStore();
		File dir = Files.createTempDirectory("licws-prefs").toFile();
		File out = new File(dir, "ws.prefs");
		File bad = new File(dir, "bad.prefs");
		// The plugin's instance preferences file under the workspace metadata, read later to see
		// what reached disk.
		File settings = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(),
				".metadata/.plugins/org.eclipse.core.runtime/.settings/" + VelteraEditorPlugin.ID + ".prefs");
		try {
			// A marker key saved before the export; its value is changed in the file to prove the
			// import took it.
			store.setValue("licws.mark", "out");
			store.save();
			IWizard export = wizard(workbench.getExportWizardRegistry(), "com.veltera.plugins.editor.wizards.VelteraWorkspaceSettingsExportWizard");
			((FileSelectionWizardPage) export.getPages()[0]).setFileName(out.getPath());
			assertTrue(export.performFinish());
			// Closes the dialog shell that the wizard helper created.
			export.getContainer().getShell().close();
			List<String> lines = Files.readAllLines(out.toPath());
			// The exported file names the plugin's preference node on a line ending in
			// "preference.node=" plus the plugin id and ".prefs", and holds the marker key.
			assertTrue(lines.stream().anyMatch(l -> l.endsWith("preference.node=" + VelteraEditorPlugin.ID + ".prefs")));
			assertTrue(lines.contains("licws.mark=out"));
			// Export records the file's path at the start of the saved-settings value.
			assertTrue(VelteraPreferenceInitializer.getValueFromPreferences(VelteraPreferenceInitializer.SAVED_SETTINGS_KEY, "").startsWith(out.getPath()));

			// Rewrites the marker to "in" so that finding "in" in the workspace file proves the
			// import happened.
			Collections.replaceAll(lines, "licws.mark=out", "licws.mark=in");
			Files.write(out.toPath(), lines);
			IWizard in = wizard(workbench.getImportWizardRegistry(), "com.veltera.plugins.editor.wizards.VelteraWorkspaceSettingsImportWizard");
			// The first Combo of the import page must already list the exported path, which comes
			// from the saved-settings value.
			Combo file = TestProjects.controls(in.getContainer().getShell(), Combo.class).get(0);
			assertTrue(Arrays.asList(file.getItems()).contains(out.getPath()));
			file.setText(out.getPath());
			// The import asks for confirmation; the callback presses Continue.
			Dialogs.onNextShell(prompt -> Dialogs.press(TestProjects.button(prompt, "Continue")));
			assertTrue(in.performFinish());
			Dialogs.check();
			// a later save of the running node, as the first-start steps do, keeps the import
			store.setValue("licws.later", "saved");
			store.save();
			assertTrue(Files.readAllLines(settings.toPath()).contains("licws.mark=in"));
			// content before the first node line is refused
			Files.write(bad.toPath(), Arrays.asList("key=value"));
			file.setText(bad.getPath());
			// A file whose content comes before any node line makes performFinish return false.
			assertFalse(in.performFinish());
			in.getContainer().getShell().close();
		} finally {
			// Both marker keys go back to default and are saved, then the saved-settings value is
			// restored.
			store.setToDefault("licws.mark");
			store.setToDefault("licws.later");
			store.save();
			VelteraPreferenceInitializer.setValueToPreferences(VelteraPreferenceInitializer.SAVED_SETTINGS_KEY, saved);
			out.delete();
			bad.delete();
			dir.delete();
		}
	}

	/** Behind the product-bundle check: the startup hook has the settings export asked at shutdown. */
	@Test
	public void startupHookAsksForTheSettingsExportAtShutdown() throws Throwable {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// A .isIDE marker in the real workspace root marks the workspace as already set up.
		File marker = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), ".isIDE");
		// A bundle made only of a manifest with the symbolic name com.veltera.plugins.velteraIDE,
		// installed by reference from a temp directory, so the product-bundle check passes; it is
		// uninstalled in the finally block.
		File product = Files.createTempDirectory("licws-ide").toFile();
		new File(product, "META-INF").mkdir();
		Files.writeString(new File(product, "META-INF/MANIFEST.MF").toPath(),
				"Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: com.veltera.plugins.velteraIDE\n");
		Bundle bundle = FrameworkUtil.getBundle(getClass()).getBundleContext().installBundle("reference:" + product.toURI());
		// The export setting, 1 when unset, is kept so the finally block can restore it.
		int export = VelteraPreferenceInitializer.getValueFromPreferences(VelteraPreferenceInitializer.EXPORT_SETTINGS_KEY, 1);
		// The workbench's private listener list is read by reflection and a snapshot taken, so the
		// listeners that earlyStartup adds can be told apart from earlier ones.
		Field field = workbench.getClass().getDeclaredField("workbenchListeners");
		field.setAccessible(true);
		ListenerList<?> listeners = (ListenerList<?>) field.get(workbench);
		List<Object> before = Arrays.asList(listeners.getListeners());
		try {
			bundle.start();
			// an initialised workspace: no import question and no first-start wizard
			marker.createNewFile();
			new WorkspaceInitialSettings().earlyStartup();
			TestProjects.flush();
			// The export key is set to 2 before the shutdown hook runs; with this value the test
			// expects the question to be asked.
			VelteraPreferenceInitializer.setValueToPreferences(VelteraPreferenceInitializer.EXPORT_SETTINGS_KEY, 2);
			// A one-element array lets the callback report back whether a label showed the export
			// question.
			boolean[] asked = new boolean[1];
			Dialogs.onNextShell(shell -> {
				asked[0] = TestProjects.controls(shell, Label.class).stream()
						.anyMatch(l -> IsresourceBundle.getString("ask_export_settings_msg").equals(l.getText()));
				Dialogs.press(TestProjects.button(shell, "No"));
			});
			// Only listeners added after the snapshot are called; each must return true from
			// preShutdown, so answering No does not stop the shutdown.
			for (Object listener : listeners.getListeners()) {
				if (!before.contains(listener)) {
					assertTrue(((IWorkbenchListener) listener).preShutdown(workbench, false));
				}
			}
			Dialogs.check();
			assertTrue(asked[0]);
		} finally {
			VelteraPreferenceInitializer.setValueToPreferences(VelteraPreferenceInitializer.EXPORT_SETTINGS_KEY, export);
			bundle.uninstall();
			marker.delete();
		}
	}

	/** The velteRa perspective with its views and wizard shortcuts. */
	@Test
	public void velteraPerspectiveOpens() throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Opening the perspective on the active window returns the page that shows it; the finally
		// block closes it without saving.
		IWorkbenchPage page = workbench.showPerspective(VelteraPerspective.ID, workbench.getActiveWorkbenchWindow());
		try {
			assertEquals(VelteraPerspective.ID, page.getPerspective().getId());
			assertNotNull(page.findViewReference("com.veltera.plugins.editor.views.VelteraFileView"));
			assertNotNull(page.findViewReference("com.veltera.editor.views.RemoteServers"));
			// The new-wizard shortcuts must include the project wizard's id.
			assertTrue(Arrays.asList(page.getNewWizardShortcuts()).contains("VelteraNewWizard"));
		} finally {
			page.closePerspective(page.getPerspective(), false, false);
		}
	}
}
