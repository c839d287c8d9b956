/*
 * Provides a base new-file wizard that subclasses finish by giving the main page, an optional
 * settings page and a post-creation hook. addPages must run first: it moves the selection to a
 * default folder in a Veltera-nature project, then builds the pages into mainPage and
 * settingsPage. performFinish uses those fields to create the file, apply settings, reveal it,
 * open it in an editor and finally call fileCreated.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard;

public abstract class VelteraNewFileWizard extends BasicNewFileResourceWizard {

	protected WizardNewFileCreationPage mainPage;
	protected FileSettingsPage settingsPage;

	public boolean performFinish() {
		IFile file = mainPage.createNewFile();
		// A null file means creation failed; returning false keeps the wizard open.
		if (file == null)
			return false;
		if (settingsPage != null)
			settingsPage.performOk(file);
		selectAndReveal(file);
		// Open newly created file in the editor
		IWorkbenchWindow dww = getWorkbench().getActiveWorkbenchWindow();
		// Failing to open the editor is ignored, so the wizard still finishes and fileCreated
		// still runs.
		try {
			if (dww != null) {
				IWorkbenchPage page = dww.getActivePage();
				if (page != null) {
					IDE.openEditor(page, file, true);
				}
			}
		} catch (PartInitException e) {
		}
		fileCreated(file);
		return true;
	}

	protected abstract void fileCreated(IFile newFile);

	public void addPages() {
		try {
			// A CoreException from getDefaultFolder leaves the selection unchanged rather than
			// stopping the wizard.
			adjustSelection();
		} catch (CoreException e) {
		}

		mainPage = createMainPage();
		mainPage.setWizard(this);

		addPage(mainPage);
		settingsPage = createFileSettingsPage();
		if (settingsPage != null) {
			settingsPage.setWizard(this);
			// Lets the Back button on the settings page return to the main page.
			settingsPage.setPreviousPage(mainPage);
			addPage(settingsPage);
		}
	}

	/**
	 * Adjusts the selection to point to the defaultFolder as returned by
	 * {@link #getDefaultFolder(IProject)}. If {@link #getDefaultFolder(IProject)}
	 * returns <code>null</code> no adjustment will be done.
	 */
	protected final void adjustSelection() throws CoreException {
		IProject project = getSelectedProject();
		if (project != null) {
			IContainer folder = getDefaultFolder(project);
			if (folder != null)
				selection = new StructuredSelection(folder);
		}
	}

	/**
	 * Gives the project of the first selected resource, but only if that project has the Veltera
	 * nature; otherwise it gives null.
	 */
	protected final IProject getSelectedProject() {
		if (selection == null || selection.isEmpty())
			return null;
		Object elem = selection.getFirstElement();
		if (!(elem instanceof IResource))
			return null;

		final IResource res = (IResource) elem;
		IProject project = res.getProject();
		if (project == null)
			return null;

		try {
			// Projects without this nature id, or whose nature lookup throws, are treated as
			// having no selected project.
			if (project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null)
				return null;
		} catch (CoreException e) {
			return null;
		}
		return project;
	}

	protected IContainer getDefaultFolder(final IProject project) throws CoreException
	{
		if (project == null)
			return null;
		return PluginUtilities.getSourceFolder(project);
	}

	protected abstract WizardNewFileCreationPage createMainPage();

	protected abstract FileSettingsPage createFileSettingsPage();
}
