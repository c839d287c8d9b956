/*
 * Base for actions that set a filter property on a container and then refresh a velteRa view. run
 * maps the element to a container and a property name and passes both to the subclass's
 * setFilterProperty. It refreshes the view at that container only when the call returns true.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.views.AbstractVelteraView;
import com.veltera.plugins.editor.views.VelteraProjectAdapter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;

public abstract class FilterAction extends Action {
	
	protected Object element;
	protected AbstractVelteraView view;

	public FilterAction(Object element, AbstractVelteraView view) {
		this.element = element;
		this.view = view;
	}
	
	public abstract boolean setFilterProperty(IContainer folder, String filterPropertyName);

	public void run() {
		IContainer folder = null;
		String filterName = null;
		if (element != null) {
			if (element instanceof IFolder) {
				folder = (IFolder) element;
				filterName = "veltera.filter.folder";
			} else if (element instanceof IProject) {
				folder = (IProject) element;
				filterName = "veltera.filter.folder";
			} else if ("com.veltera.screenpainter.views.ProgramList".equals(element.getClass().getName())) {
				folder = ((VelteraProjectAdapter) element).getProject();
				filterName = "veltera.filter.programlist";
			} else if ("com.veltera.screenpainter.views.FDList".equals(element.getClass().getName())) {
				folder = ((VelteraProjectAdapter) element).getProject();
				filterName = "veltera.filter.fdlist";
			} else if ("com.veltera.screenpainter.util.adapters.ProjectWorkbenchAdapter".equals(
					element.getClass().getName())) {
				folder = ((VelteraProjectAdapter) element).getProject();
				filterName = "veltera.filter.folder";
			}
		}
		// A null or unmatched element leaves folder null, so setFilterProperty is never called.
		if (folder != null && setFilterProperty(folder, filterName)) {
			view.refresh(folder);
		}
	}
}
