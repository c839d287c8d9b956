/*
 * Tests the velteRa label decorator, setting-mode switching from the dialog and the menus, the
 * project property pages, and the properties export and import wizards. Projects are made through
 * project(), which records them so tearDown deletes every one; tearDown also removes the
 * auto-refresh preference one test sets. Stored settings are checked by parsing the project's
 * .iscoboloptions file with VelteraNatureExt.loadOptions, so assertions see what was written to
 * disk and not only what the property API returns.
 */
package com.veltera.plugins.editor.tests.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IMenuService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraNatureExt;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProjectSettingList;
import com.veltera.plugins.editor.util.VelteraResourceDecorator;
import com.veltera.plugins.editor.views.FileView;
import com.veltera.plugins.editor.wizards.FileSettingsPage;
import com.veltera.plugins.editor.wizards.InvalidPropertyFileException;

/** Decorations, setting modes, property pages, exported properties. */
public class SettingsTest {
	/**
	 * Each project made through project() is added here so tearDown deletes it.
	 */
	private final List<IProject> projects = new ArrayList<IProject>();
	private IProject project;
	private IFile program;
	private IWorkbenchPage page;

	@Before
	public void setUp() throws Exception {
		// The active page, used for showing and hiding the file view.
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		project = project("Settings");
		// The program file whose decorations and own settings the tests check.
		program = TestProjects.file(project, "source/PROG.cbl", "       PROGRAM-ID. PROG.\n");
	}

	@After
	public void tearDown() throws Exception {
		for (IProject p : projects) {
			p.delete(true, true, null);
		}
		// Removing the key returns auto-refresh to its default after the test that switches it
		// off.
		InstanceScope.INSTANCE.getNode(ResourcesPlugin.PI_RESOURCES).remove(ResourcesPlugin.PREF_LIGHTWEIGHT_AUTO_REFRESH);
	}

	private IProject project(String name) throws Exception {
		IProject p = TestProjects.velteraProject(name);
		projects.add(p);
		return p;
	}

	/** The settings the project's options file holds. */
	private static ProjectSettingList saved(IProject p) throws Exception {
		// Reads with force set, so a file that is out of sync with the workspace is still read.
		return VelteraNatureExt.loadOptions(p.getFile(".iscoboloptions").getContents(true));
	}

	/** What the workbench's velteRa decorator adds to an element. */
	private static List<Object> decorations(Object element) {
		// Prefixes, suffixes and overlays go into one list in the order the decorator adds them;
		// colours and fonts are ignored, so an undecorated element gives an empty list.
		List<Object> added = new ArrayList<Object>();
		ILightweightLabelDecorator decorator = (ILightweightLabelDecorator) PlatformUI.getWorkbench()
				.getDecoratorManager().getBaseLabelProvider(VelteraResourceDecorator.ID);
		decorator.decorate(element, new IDecoration() {
			public void addPrefix(String prefix) { added.add(prefix); }
			public void addSuffix(String suffix) { added.add(suffix); }
			public void addOverlay(ImageDescriptor overlay) { added.add(overlay); }
			public void addOverlay(ImageDescriptor overlay, int quadrant) { added.add(overlay); }
			public void setForegroundColor(org.eclipse.swt.graphics.Color color) { }
			public void setBackgroundColor(org.eclipse.swt.graphics.Color color) { }
			public void setFont(org.eclipse.swt.graphics.Font font) { }
			public IDecorationContext getDecorationContext() { return DecorationContext.DEFAULT_CONTEXT; }
		});
		return added;
	}

	/**
	 * The plugin image provider's descriptor for the overlay, to compare with what the decorator
	 * adds.
	 */
	private static ImageDescriptor overlay(String name) {
		return VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor(name);
	}

	/**
	 * A problem marker carrying only a severity, enough for the decorator to weigh it.
	 */
	private static void marker(IResource resource, int severity) throws Exception {
		resource.createMarker(IMarker.PROBLEM).setAttribute(IMarker.SEVERITY, severity);
	}

	@Test
	public void decoratorShowsTheWorstProblemBeneathAndMarksFilesWithTheirOwnSettings() throws Exception {
		assertTrue(decorations(program).isEmpty());
		// An info marker adds nothing; a warning adds the warning overlay.
		marker(program, IMarker.SEVERITY_INFO);
		assertTrue(decorations(program).isEmpty());
		marker(program, IMarker.SEVERITY_WARNING);
		assertEquals(List.of(overlay("/warning_overlay.gif")), decorations(program));
		// An error on a sibling file leaves the program at warning, but the source folder shows
		// the worst problem beneath it, the error.
		marker(TestProjects.file(project, "source/OTHER.cbl", ""), IMarker.SEVERITY_ERROR);
		assertEquals(List.of(overlay("/warning_overlay.gif")), decorations(program));
		assertEquals(List.of(overlay("/error_overlay.gif")), decorations(project.getFolder("source")));

		// a file's own settings (the file property page) get the "*" prefix, where the project
		// lets files have their own options
		PluginUtilities.setPersistentProperty(project, "Default", "veltera.checkfileopt", "___veltera.option.true");
		assertFalse(decorations(program).contains("*"));
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(Ui.shell(), program,
				"com.veltera.plugins.editor.properties.FileSettingsPage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		FileSettingsPage filePage = (FileSettingsPage) dialog.getSelectedPage();
		// Sets -d for Debug on the file's page; after performOk it is stored in the file's own
		// setting list, keyed by its portable full path.
		filePage.getPanel().setCompilerOptionValue("Debug", "-d", "___veltera.option.true");
		assertTrue(filePage.performOk());
		dialog.close();
		assertEquals("___veltera.option.true", saved(project).getFileSettingList(program.getFullPath().toPortableString()).getProperty("Debug", false, "-d"));
		assertTrue(decorations(program).contains("*"));
		// With file options switched off the "*" goes away, though the file's settings stay
		// stored.
		PluginUtilities.setPersistentProperty(project, "Default", "veltera.checkfileopt", "___veltera.option.false");
		assertFalse(decorations(program).contains("*"));
	}

	@Test
	public void projectPropertyPagesOpenAndStoreTheFolders() throws Exception {
		// veltera.properties changed on disk behind the workspace's back, with refresh on access off,
		// cannot be read and is left as it is
		InstanceScope.INSTANCE.getNode(ResourcesPlugin.PI_RESOURCES).putBoolean(ResourcesPlugin.PREF_LIGHTWEIGHT_AUTO_REFRESH, false);
		// The project's resources folder is "resources", which is where veltera.properties is
		// looked for.
		PluginUtilities.setPersistentProperty(project, "Default", "resourcesdir", "resources");
		// The file is created through the workspace, then rewritten on disk and its timestamp set
		// 60000 ms (one minute) back.
		File props = TestProjects.file(project, "resources/veltera.properties", "a=1\n").getLocation().toFile();
		Files.writeString(props.toPath(), "b=2\n");
		props.setLastModified(props.lastModified() - 60000);
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(Ui.shell(), project,
				"com.veltera.plugins.editor.properties.ProjectSettingsPage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		PreferencePage settings = (PreferencePage) dialog.getSelectedPage();
		// The fourth Text of the settings page holds the source folder; "src" is stored as
		// sourcedir and becomes the source folder.
		TestProjects.controls(settings.getControl(), Text.class).get(3).setText("src");
		assertTrue(settings.performOk());
		assertEquals("src", saved(project).getProperty("Default", false, "sourcedir"));
		assertEquals(project.getFolder("src"), PluginUtilities.getSourceFolder(project));
		// The file changed on disk keeps its content after the page is applied.
		assertEquals("b=2\n", Files.readString(props.toPath()));
		// every velteRa page of the project opens
		for (Object node : dialog.getPreferenceManager().getElements(PreferenceManager.PRE_ORDER)) {
			if (((IPreferenceNode) node).getId().startsWith("com.veltera")) {
				dialog.getTreeViewer().setSelection(new StructuredSelection(node));
				assertNotNull(((IPreferenceNode) node).getId(), ((IPreferenceNode) node).getPage().getControl());
			}
		}
		dialog.close();
	}

	/** Chooses a button of the next dialog that opens, then presses OK. */
	private static void answerNextDialog(String choice) {
		// Runs on the UI thread after 500 ms, when the command's modal dialog is open. It looks
		// through every shell for the first button labelled choice, selects it and fires
		// Selection, then fires Selection on each button labelled OK; it stops after the first
		// match, and if no button matches at that moment nothing happens and it does not try
		// again.
		Display.getCurrent().timerExec(500, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				List<Button> buttons = TestProjects.controls(shell, Button.class);
				for (Button b : buttons) {
					if (b.getText().equals(choice)) {
						b.setSelection(true);
						b.notifyListeners(SWT.Selection, new Event());
						for (Button ok : buttons) {
							if (ok.getText().equals("OK")) {
								ok.notifyListeners(SWT.Selection, new Event());
							}
						}
						return;
					}
				}
			}
		});
	}

	/**
	 * The texts of all Labels in the shell, used to wait for the mode line the view shows.
	 */
	private static List<String> labels(Shell shell) {
		List<String> texts = new ArrayList<String>();
		TestProjects.controls(shell, Label.class).forEach(l -> texts.add(l.getText()));
		return texts;
	}

	@Test
	public void settingModeIsSwitchedFromTheDialogAndTheMenus() throws Exception {
		FileView view = (FileView) page.showView(FileView.ID);
		view.getViewer().setSelection(new StructuredSelection(project));
		// Selecting the project makes the shell show its modes as "Compiler mode: 'Debug', Runtime
		// mode: 'Run'".
		TestProjects.waitFor(10, () -> labels(Ui.shell()).contains("Compiler mode: 'Debug', Runtime mode: 'Run'"));

		// Scheduled first because the command opens a modal dialog and does not return until it is
		// answered.
		answerNextDialog("Release");
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.veltera.plugins.editor.commands.changeCurrentSettingMode", null);
		assertEquals("Release", PluginUtilities.getCurrentSettingMode(project));
		// The new mode is also written to the options file.
		assertEquals("Release", saved(project).getCurrentMode());
		TestProjects.waitFor(10, () -> labels(Ui.shell()).contains("Compiler mode: 'Release', Runtime mode: 'Run'"));

		// the selection's menu and the menu of all projects offer the modes as radio items
		IProject other = project("SettingsOther");
		PluginUtilities.addSettingMode("Test", false, other);
		for (String location : new String[] { "menu:com.veltera.plugins.editor.toolbars.settingMode",
				"menu:com.veltera.plugins.editor.menus.allSettingModes" }) {
			// Each menu location is filled into a fresh MenuManager; the Show event lets the
			// menu's dynamic items appear before they are read.
			MenuManager manager = new MenuManager();
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IMenuService.class).populateContributionManager(manager, location);
			Menu menu = manager.createContextMenu(Ui.shell());
			menu.notifyListeners(SWT.Show, new Event());
			List<String> items = new ArrayList<String>();
			for (MenuItem item : menu.getItems()) {
				// A selected item is recorded with "*" appended, so "Run*" means Run is the
				// checked item.
				items.add(item.getText() + (item.getSelection() ? "*" : ""));
				// Choosing Debug from the menus switches the mode; after both menus both projects
				// read Debug, the first one coming from Release.
				if (item.getText().equals("Debug")) {
					item.setSelection(true);
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			// Disposed each time round so the next location starts with an empty menu.
			manager.dispose();
			// "Test" is not offered while one project lacks it
			assertFalse(items.toString(), items.contains("Test"));
			assertTrue(items.toString(), items.contains("Run*"));
		}
		assertEquals("Debug", PluginUtilities.getCurrentSettingMode(project));
		assertEquals("Debug", PluginUtilities.getCurrentSettingMode(other));
		page.hideView(view);
	}

	@Test
	public void exportedPropertiesAreImportedIntoAnotherProjectWithoutFileSettings() throws Exception {
		// A project-level copy path and a file-level -d are saved, so the import can show that the
		// first crosses over and the second does not.
		PluginUtilities.setPersistentProperty(project, "Debug", "-sp=", "mycopy");
		PluginUtilities.setPersistentProperty(program, "Debug", "-d", "___veltera.option.true");
		PluginUtilities.saveProjectOptions(project);
		// The same temp file is written by the export pass and read by the import pass.
		File file = File.createTempFile("settings", ".iscoboloptions");
		IProject target = project("SettingsTarget");
		for (String id : new String[] { "com.veltera.plugins.editor.wizards.VelteraPropertiesExportWizard",
				"com.veltera.plugins.editor.wizards.VelteraPropertiesImportWizard" }) {
			// The export runs on the source project and the import on the target, in that order.
			IProject p = id.endsWith("ExportWizard") ? project : target;
			WizardDialog dialog = Ui.wizard(id.endsWith("ExportWizard")
					? PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(id)
					: PlatformUI.getWorkbench().getImportWizardRegistry().findWizard(id), new StructuredSelection(p));
			IWorkbenchWizard wizard = (IWorkbenchWizard) dialog.getCurrentPage().getWizard();
			// The path goes into the first Text of the second page in both wizards.
			TestProjects.controls(wizard.getPages()[1].getControl(), Text.class).get(0).setText(file.getPath());
			assertTrue(id, wizard.performFinish());
			dialog.close();
		}
		assertEquals("mycopy", PluginUtilities.getPersistentProperty(target, "Debug", "-sp="));
		assertEquals("mycopy", saved(target).getProperty("Debug", false, "-sp="));
		// The target holds no file settings for the program's path, only the project's own
		// settings.
		assertNull(saved(target).getFileSettingList(program.getFullPath().toPortableString()));

		// a file that holds no settings is refused and the project keeps its own
		Files.writeString(file.toPath(), "not settings");
		WizardDialog dialog = Ui.wizard(PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.veltera.plugins.editor.wizards.VelteraPropertiesImportWizard"), new StructuredSelection(target));
		IWorkbenchWizard wizard = (IWorkbenchWizard) dialog.getCurrentPage().getWizard();
		TestProjects.controls(wizard.getPages()[1].getControl(), Text.class).get(0).setText(file.getPath());
		try {
			// A file with no settings makes performFinish throw InvalidPropertyFileException;
			// returning normally fails the test.
			wizard.performFinish();
			fail();
		} catch (InvalidPropertyFileException e) {
			// refused
		}
		dialog.close();
		file.delete();
		// After the refused import the target still has the copy path from the first import.
		assertEquals("mycopy", saved(target).getProperty("Debug", false, "-sp="));
	}
}
