/*
 * A workbench "New" wizard with a single page that creates linked files. The workbench and
 * selection stored by init are handed to the page in addPages, after the selection may be swapped
 * for a project's first copy folder. On finish the page creates the files, and the wizard reveals
 * where they went and refreshes the navigator view.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.IVelteraNavigator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Manage the "New" wizard for New velteRa Linked files.
 */

public class NewLinkedFilesWizard
				extends Wizard
				implements INewWizard {
	private IWorkbench			   workbench;
	private IStructuredSelection   selection;
	/**
	 * Set only in addPages, so performFinish relies on addPages having run first.
	 */
	private NewLinkedFilesPage     page;

	public NewLinkedFilesWizard() {
		setWindowTitle(IsresourceBundle.getString("new_linked_files_title"));
	}
	
	public boolean performFinish() {
		IFile[] resources = page.createFiles();
		if (resources != null && resources.length > 0) {
			IVelteraNavigator navigator = PluginUtilities.findFileNavigator();

			// Only the parent container of the first created file is revealed, in the active
			// workbench window.
			BasicNewResourceWizard.selectAndReveal(resources[0].getParent(), workbench.getActiveWorkbenchWindow());
			if (navigator != null) {
				// Only the first file's project is refreshed, even if several files were created.
				navigator.refresh(resources[0].getProject());
				if (!navigator.isVisible()) {
					// The navigator is brought to the front only when it is hidden, so a visible
					// view keeps its place.
					navigator.getViewSite().getPage().bringToTop(navigator);
				}
			}
		}
		// The result follows the page's completion state, not the number of files created.
		return page.isPageComplete();
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}
	
	public IWorkbench getWorkbench() {
		return workbench;
	}
	
	public IStructuredSelection getSelection() {
		return selection;
	}
	
	public void addPages() {
		try {
			// A CoreException from the nature or folder lookup is ignored, and the selection is
			// left unchanged because it is only reassigned at the end.
			adjustSelection();
		} catch (CoreException e) { }

		page = new NewLinkedFilesPage("NewLinkedFilesPage",	IsresourceBundle.getString("new_linked_files2_title"), null);
		// Runs after adjustSelection so the page sees the adjusted selection.
		page.init(workbench, selection);
		page.setWizard(this);
		addPage(page);
	}

	/**
	 * Replaces the selection with the project's first copy folder, but only when the first
	 * selected element is a resource in a project with the velteRa nature and that folder exists.
	 * Otherwise the selection stays as it was.
	 */
	protected void adjustSelection() throws CoreException {
		if (selection != null && !selection.isEmpty()) {
			Object first = selection.getFirstElement();
			if (first instanceof IResource) {
				IResource resource = (IResource) first;
				IProject project = resource.getProject();
				
				if(project != null) {
					if(project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
						IContainer defaultFolder = getDefaultFolder(project);
						if (defaultFolder != null) {
							selection = new StructuredSelection(defaultFolder);
						}						
					}
				}
			}
		}
	}

	/**
	 * Returns the first copy folder for the project's current setting mode, or null when the
	 * lookup returns null or an empty array.
	 */
	protected IContainer getDefaultFolder(IProject project) throws CoreException {
	    IContainer[] folders = PluginUtilities.getCopyFolders(project,
																PluginUtilities.getCurrentSettingMode(project));
	    if(folders != null && folders.length > 0) {
			return folders[0];
	    }
	    return null;
	}
}
