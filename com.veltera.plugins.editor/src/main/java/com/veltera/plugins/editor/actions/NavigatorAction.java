/*
 * Base for actions tied to a resource navigator: the navigator's viewer serves as the selection
 * provider, and the helpers reach the viewer, shell and workbench window through the navigator's
 * site.
 */
package com.veltera.plugins.editor.actions;

import org.eclipse.ui.views.navigator.IResourceNavigator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionProviderAction;

public abstract class NavigatorAction extends SelectionProviderAction {

	private IResourceNavigator navigator;

	public NavigatorAction(IResourceNavigator navigator, String text) {
		// navigator must be non-null, because its viewer is read before the field is stored.
		super(navigator.getViewer(), text);
		this.navigator = navigator;
	}
	
	public IResourceNavigator getNavigator() {
		return navigator;
	}

	protected Viewer getViewer() {
		return this.getNavigator().getViewer();
	}

	protected Shell getShell() {
		return this.getNavigator().getSite().getShell();
	}

	protected IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}
	
	protected IWorkbenchWindow getWorkbenchWindow() {
		return this.getNavigator().getSite().getWorkbenchWindow();
	}
}
