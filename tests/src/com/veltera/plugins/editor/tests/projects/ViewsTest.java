/*
 * Tests of the File view, the Navigator and the library classpath container, driven by firing
 * widget events with notifyListeners instead of real clicks. setUp builds a project with two
 * source files, one of them carrying an error marker, and an empty cpy folder, then opens the File
 * view. Each test reads the view's content provider and runs context-menu actions through the menu
 * and item helpers. tearDown hides the view and deletes the project, and also the Java project
 * when the container test made one. The helpers use the view field, so they only work between
 * setUp and tearDown.
 */
package com.veltera.plugins.editor.tests.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.VelteraLibrary;
import com.veltera.plugins.editor.views.FileView;
import com.veltera.plugins.editor.views.VelteraNavigator;
import com.veltera.plugins.editor.wizards.VelteraLibraryInitializer;

/** The File view and Navigator (with the copybook reload), the velteRa library container. */
public class ViewsTest {
	/**
	 * The active workbench page, used to show and hide the views under test.
	 */
	private IWorkbenchPage page;
	private IProject project;
	/**
	 * Stays null unless the container test creates it, which is why tearDown checks it before
	 * deleting.
	 */
	private IProject javaProject;
	private FileView view;

	@Before
	public void setUp() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		project = TestProjects.velteraProject("Views");
		// Sets a persistent property of the project to cpy, the name of the folder created a few
		// lines below.
		PluginUtilities.setPersistentProperty(project, "Debug", "-sp=", "cpy");
		TestProjects.file(project, "source/ALPHA.cbl", "       PROGRAM-ID. ALPHA.\n");
		// Only BETA gets an error-severity problem marker, so the errors-only filter later keeps
		// BETA and drops ALPHA.
		TestProjects.file(project, "source/BETA.cbl", "       PROGRAM-ID. BETA.\n")
				.createMarker(IMarker.PROBLEM).setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		// cpy starts empty, so after the reload its member count is exactly the number of system
		// copybooks.
		project.getFolder("cpy").create(true, true, null);
		view = (FileView) page.showView(FileView.ID);
	}

	@After
	public void tearDown() throws Exception {
		// Both deletes pass true for deleteContent and force, so the files go from the disk even
		// if the workspace is out of sync.
		page.hideView(view);
		project.delete(true, true, null);
		if (javaProject != null) {
			javaProject.delete(true, true, null);
		}
	}

	/**
	 * Asks the view's content provider for the children of parent, as the tree would. Resources
	 * are named by their resource name and any other node by its class's simple name, so a library
	 * node gives "VelteraLibrary".
	 */
	private List<String> children(Object parent) {
		List<String> names = new ArrayList<String>();
		for (Object child : ((ITreeContentProvider) view.getViewer().getContentProvider()).getChildren(parent)) {
			names.add(child instanceof IResource ? ((IResource) child).getName() : child.getClass().getSimpleName());
		}
		return names;
	}

	/** The context menu of the view for a selection, shown as the tree does before it opens. */
	private Menu menu(Object... selection) {
		// The selection is set before the menu is shown. Firing SWT.Show then lets the menu's
		// listeners fill in the items for that selection, without the menu appearing.
		view.getViewer().setSelection(new StructuredSelection(selection));
		Menu menu = view.getViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		return menu;
	}

	private static MenuItem item(Menu menu, String text) {
		// Matches the label exactly and returns null when no item matches, which the tests use to
		// assert that an action is not offered.
		return Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(text)).findFirst().orElse(null);
	}

	/** Runs a menu item whose filter dialog is answered with the text and the errors-only box. */
	private void setFilter(String text, boolean withErrors) throws Exception {
		MenuItem set = item(menu(project.getFolder("source")), "Set Filter");
		// Once opened, the filter dialog runs its own event loop, so this timer fires inside that
		// loop. It finds the shell titled Set Filter, types the pattern, sets the Show only box
		// and presses OK. Without it, the selection event below would not return.
		Display.getCurrent().timerExec(500, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getText().equals("Set Filter")) {
					TestProjects.controls(shell, Text.class).get(0).setText(text);
					for (Button b : TestProjects.controls(shell, Button.class)) {
						if (b.getText().startsWith("Show only")) {
							b.setSelection(withErrors);
						}
					}
					for (Button b : TestProjects.controls(shell, Button.class)) {
						if (b.getText().equals("OK")) {
							b.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
			}
		});
		// Runs the action and returns only once the dialog answered by the timer has closed.
		set.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void fileViewShowsTheProjectWithItsLibrariesAndFiltersFolders() throws Exception {
		// Two folders come first, then the two library nodes, VelteraLibrary before JavaLibrary.
		assertEquals(Arrays.asList("cpy", "source", "VelteraLibrary", "JavaLibrary"), children(project));
		assertEquals(Arrays.asList("ALPHA.cbl", "BETA.cbl"), children(project.getFolder("source")));

		// The lower-case pattern al* keeps ALPHA.cbl and drops BETA.cbl, so the filter ignores
		// letter case.
		setFilter("al*", false);
		assertEquals(Arrays.asList("ALPHA.cbl"), children(project.getFolder("source")));
		// The second filter replaces the first. With an empty pattern and errors only, BETA.cbl,
		// the one marked file, is left.
		setFilter("", true);
		assertEquals(Arrays.asList("BETA.cbl"), children(project.getFolder("source")));
		item(menu(project.getFolder("source")), "Remove All Filters").notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("ALPHA.cbl", "BETA.cbl"), children(project.getFolder("source")));

		// a copy folder gets the system copybooks again; files can be deleted from the disk
		assertTrue(item(menu(project.getFile("source/ALPHA.cbl")), "Delete from Disk") != null);
		// The reload action is offered on cpy but not on source.
		assertTrue(item(menu(project.getFolder("source")), "Reload velteRa's copybooks") == null);
		item(menu(project.getFolder("cpy")), "Reload velteRa's copybooks").notifyListeners(SWT.Selection, new Event());
		// After the reload, cpy holds one member for each entry of SYSTEM_COPY_BOOKS.
		assertEquals(VelteraEditorPlugin.SYSTEM_COPY_BOOKS.size(), project.getFolder("cpy").members().length);
	}

	@Test
	public void navigatorShowsTheResourcesOfTheWorkspace() throws Exception {
		VelteraNavigator navigator = (VelteraNavigator) page.showView("com.veltera.plugins.editor.views.VelteraNavigator");
		ITreeContentProvider content = (ITreeContentProvider) navigator.getViewer().getContentProvider();
		// The root's top-level elements include the project, and the source folder lists its
		// files.
		assertTrue(Arrays.asList(content.getElements(project.getWorkspace().getRoot())).contains(project));
		assertTrue(Arrays.asList(content.getChildren(project.getFolder("source"))).contains(project.getFile("source/ALPHA.cbl")));
		// a source file can be expanded into its program
		assertTrue(content.hasChildren(project.getFile("source/ALPHA.cbl")));
		// .iscoboloptions, unlike a source file, reports no children.
		assertFalse(content.hasChildren(project.getFile(".iscoboloptions")));
		page.hideView(navigator);
	}

	@Test
	public void velteraLibraryContainerHoldsTheInstallationJars() throws Exception {
		// A plain project is created, opened and given the Java nature, so JavaCore can resolve
		// the container against it.
		javaProject = project.getWorkspace().getRoot().getProject("ViewsJava");
		javaProject.create(null);
		javaProject.open(null);
		IProjectDescription description = javaProject.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		javaProject.setDescription(description, null);
		IJavaProject jp = JavaCore.create(javaProject);
		// The container path is the initializer's ID plus an index segment. Index 0 is expected to
		// give the jars of the embedded installation.
		IClasspathEntry[] entries = JavaCore.getClasspathContainer(new Path(VelteraLibraryInitializer.ID + "/0"), jp).getClasspathEntries();
		// Entries are compared in order with this list, position by position, and none may be
		// isinterface.jar.
		List<File> expected = PluginUtilities.getVelteraLibraryFiles("Embedded velteRa", null, false);
		assertEquals(expected.size(), entries.length);
		for (int i = 0; i < entries.length; i++) {
			assertEquals(expected.get(i).getAbsolutePath(), entries[i].getPath().toOSString());
			assertFalse(entries[i].getPath().lastSegment().equals("isinterface.jar"));
		}
		// an index past the installations gives no jars
		assertEquals(0, JavaCore.getClasspathContainer(new Path(VelteraLibraryInitializer.ID + "/9"), jp).getClasspathEntries().length);

		// the File view's library node opens the installation page of its project
		VelteraLibrary library = (VelteraLibrary) Arrays.stream(((ITreeContentProvider) view.getViewer().getContentProvider())
				.getChildren(project)).filter(c -> c instanceof VelteraLibrary).findFirst().get();
		// Opens the property page for the library node found in the File view's children of the
		// project.
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(Ui.shell(), library,
				"com.veltera.plugins.editor.properties.VelteraLibraryPropertyPage", null, null);
		// Not blocking, so open returns and the test can drive the page and then close it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// performOk applies the page, which stores "0" in the project's persistent property that
		// is checked below.
		assertTrue(((org.eclipse.jface.preference.PreferencePage) dialog.getSelectedPage()).performOk());
		dialog.close();
		assertEquals("0", PluginUtilities.getPersistentProperty(project, "Default", "veltera.prjinstallediscobol"));
	}
}
