package com.veltera.plugins.editor.views;

import com.veltera.plugins.editor.actions.DeleteFromDiskAction;
import com.veltera.plugins.editor.actions.ReloadCopybooksAction;
import com.veltera.plugins.editor.actions.RemoveAllFiltersAction;
import com.veltera.plugins.editor.actions.RemoveFilterAction;
import com.veltera.plugins.editor.actions.SetFilterAction;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.views.navigator.ResourceNavigator;

/**
 * Base of the velteRa resource views: a resource navigator whose content and label providers
 * come from the subclass, and whose folders can be filtered by name from the context menu.
 */
public abstract class AbstractVelteraView extends ResourceNavigator implements IVelteraNavigator {

	protected abstract WorkbenchContentProvider createContentProvider();

	protected abstract ILabelProvider createLabelProvider(TreeViewer treeViewer);

	@Override
	protected void initContentProvider(TreeViewer viewer) {
		viewer.setContentProvider(createContentProvider());
	}

	/**
	 * The subclass labels are decorated by the workbench decorators, e.g. the problem overlays.
	 */
	@Override
	protected void initLabelProvider(TreeViewer viewer) {
		viewer.setLabelProvider(new DecoratingLabelProvider(createLabelProvider(viewer),
				getPlugin().getWorkbench().getDecoratorManager().getLabelDecorator()));
	}

	/**
	 * Set Filter and Remove Filter act on the single selected folder, project or project
	 * adapter; Remove All Filters is always offered.
	 */
	@Override
	protected void fillContextMenu(IMenuManager manager) {
		super.fillContextMenu(manager);
		manager.add(new Separator());
		IStructuredSelection sel = getViewer().getStructuredSelection();
		Object element = sel.getFirstElement();
		if (sel.size() == 1 && (element instanceof IContainer || element instanceof VelteraProjectAdapter)) {
			manager.add(new SetFilterAction(element, this));
			manager.add(new RemoveFilterAction(element, this));
		}
		manager.add(new RemoveAllFiltersAction(this));
		// A copy folder can get the system copybooks again; files and folders can be deleted
		// from the disk too (the targets of linked files included).
		if (sel.size() == 1 && element instanceof IFolder && PluginUtilities.isCopyFolder((IFolder) element)) {
			manager.add(new ReloadCopybooksAction((IFolder) element));
		}
		List<IResource> resources = new ArrayList<IResource>();
		for (Object o : sel.toList()) {
			if (o instanceof IFile || o instanceof IFolder) {
				resources.add((IResource) o);
			}
		}
		if (!resources.isEmpty() && resources.size() == sel.size()) {
			DeleteFromDiskAction delete = new DeleteFromDiskAction();
			delete.setResources(resources.toArray(new IResource[resources.size()]));
			manager.add(delete);
		}
	}

	/**
	 * Runs later on the UI thread, so it can be called from any thread. The expanded elements are
	 * restored after the refresh.
	 */
	public void refresh(final Object element) {
		getViewSite().getShell().getDisplay().asyncExec(() -> {
			Object[] expandedElements = getTreeViewer().getExpandedElements();
			getTreeViewer().refresh(element);
			getTreeViewer().setExpandedElements(expandedElements);
		});
	}

	public boolean isVisible() {
		return getSite().getPage().isPartVisible(this);
	}
}
