/*
 * Clears stored filter properties from every open velteRa project in the workspace. The folder
 * filter is removed from each container recursively. The program-list and fd-list filters are
 * cleared only at project level. The view is refreshed once for each project that was cleared.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.AbstractVelteraView;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;

public class RemoveAllFiltersAction extends Action {
	public static final String ID = "com.veltera.plugins.removeAllFiltersAction";
	private AbstractVelteraView view;

	public RemoveAllFiltersAction(AbstractVelteraView view) {
		super();
		setId(ID);
		setText("Remove All Filters");
		this.view = view;
	}

	/**
	 * Clears filters in each open project with the velteRa nature and refreshes it in the view; a
	 * CoreException skips only that project.
	 */
	public void run() {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				if (project.isOpen()
						&& project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
					removeFilters(project);
					view.refresh(project);
				}
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Walks member containers depth-first and skips files. A CoreException from members() stops
	 * the walk and propagates to run, so that project is not refreshed.
	 */
	private void removeFilters(IContainer folder) throws CoreException {
		PluginUtilities.setResourcePersistentProperty(folder, "veltera.filter.folder",
				null);
		if (folder instanceof IProject) {
			PluginUtilities.setResourcePersistentProperty(folder, "veltera.filter.programlist",
					null);
			PluginUtilities.setResourcePersistentProperty(folder, "veltera.filter.fdlist",
					null);
		}
		for (IResource r : folder.members()) {
			if (r instanceof IContainer) {
				removeFilters((IContainer) r);
			}
		}
	}
}
