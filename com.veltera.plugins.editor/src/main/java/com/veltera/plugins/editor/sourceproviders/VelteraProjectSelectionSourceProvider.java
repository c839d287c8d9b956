package com.veltera.plugins.editor.sourceproviders;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This class provide the state of the current project selected in a
 * workbench window.
 */
public class VelteraProjectSelectionSourceProvider extends SelectionSourceProvider {

	public static final String VELTERA_PROJECT_SELECTED = "com.veltera.plugins.editor.variables.velteraProjectSelected"; //$NON-NLS-1$
	
	/**
	 * Kept when later selections hold no veltera project; it changes only when a new one is found.
	 */
	private IProject lastSelectedProject;

	/**
	 * 
	 * @return the last veltera project selected, even if the current selection
	 * is not an veltera project, null if no such project was selected
	 */
	public IProject getLastSelectedProject() {
		return lastSelectedProject;
	}

	/*
	* From ISelectionListener
	*/
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		Boolean velteRaProject = Boolean.FALSE;
		// Only the first matching project counts.
		IProject selectedProject = getSelectedVelteraProject(part, selection);
		if (selectedProject != null) {
			velteRaProject = Boolean.TRUE;
			//Update status line
			PluginUtilities.updateStatusLine(part, selectedProject);
			lastSelectedProject = selectedProject;
		}
		setCurrentState(
			new String[]{VelteraProjectSelectionSourceProvider.VELTERA_PROJECT_SELECTED},
			new Object[]{velteRaProject});
	}

	/**
	 * @param part the {@link IWorkbenchPart}
	 * @param selection the {@link ISelection} on the workbench
	 * @return the current {@link IProject} selected or null
	 */
	public static IProject getSelectedVelteraProject(IWorkbenchPart part, ISelection selection) {
		IProject[] selectedVelteraProjects = getSelectedVelteraProjects(part, selection);
		if (selectedVelteraProjects != null && selectedVelteraProjects.length > 0) {
			return selectedVelteraProjects[0];
		}
		return null;
	}

	/**
	 * 
	 * @param part the active part. If it is an editor, the project of its input is used.
	 * @param selection the current selection. The function looks for {@link IProject}s or,
	 *         if none is found, {@link IResource}s in the {@link ISelection}. The latter are
	 *         used to determine their owning {@link IProject}s.
	 * @return the veltera projects found, or null
	 */
	public static IProject[] getSelectedVelteraProjects(IWorkbenchPart part, ISelection selection) {
		IProject project = null;
		IProject[] ret = null;
		// For editors the selection is ignored and the project comes from the editor input.
		if(part instanceof IEditorPart) {
			IEditorPart editor = (IEditorPart)part;
			IResource resource;
			if( editor != null && editor.getEditorInput() != null
					&& (resource = editor.getEditorInput().getAdapter(
							IResource.class)) != null) {
				project = resource.getProject();
				// A CoreException from getNature, such as for a closed project, yields null rather
				// than an empty array.
				try {
					if (project != null) {
						if (project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) { //$NON-NLS-1$
							ret = new IProject[] { project };
						}
					}
				} catch (CoreException e) {
					return null;
				}
			} 		
		} else {
			ret = getVelteraProjects(selection);
		}
		return ret;
	}
	
	private static IProject[] getVelteraProjects(ISelection selection) {
		if(!(selection instanceof IStructuredSelection)) {
			return null;
		}
		// First pass takes only elements that are, or adapt to, projects.
		List list = new ArrayList();
		Iterator iterator = ( (IStructuredSelection)selection).toList().iterator();
		while(iterator.hasNext()) {
			try {
				IProject project = PluginUtilities.castOrAdapt(iterator.next(), IProject.class);
				if(hasVelteraNature(project)) {
					list.add(project);
				}			
			} catch(ClassCastException e) {
				continue;
			}
		}

		// Owning projects of resources are used only when no project was selected directly; two
		// files in one project add that project twice.
		if(list.isEmpty()) {
			iterator = ( (IStructuredSelection)selection).toList().iterator();
			while(iterator.hasNext()) {
				IProject project;
				IResource resource;
				try {
					resource = PluginUtilities.castOrAdapt(iterator.next(), IResource.class);
					if(resource != null && hasVelteraNature(project = resource.getProject())) {
						list.add(project);
					}			
				} catch(ClassCastException e) {
					continue;
				}
			}
		}
		// A structured selection with no match gives an empty array, while any other selection
		// gives null, so callers check both.
		return (IProject[])list.toArray(new IProject[list.size()]);
	}
	
	/**
	 * Closed projects count as lacking the nature.
	 */
	private static boolean hasVelteraNature(IProject project) {
		try {
			return project != null
				&& project.isOpen()
				&& project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null; //$NON-NLS-1$
		} catch(CoreException e) {
			return false;
		}			
	}
}
