/*
 * Gathers the workbench view, resource navigator, persistence and selection-target interfaces into
 * one navigator type. It adds only two methods: a refresh that takes any object and a query for
 * whether the view is visible.
 */
package com.veltera.plugins.editor.views;

import org.eclipse.ui.views.navigator.IResourceNavigator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.ui.IPersistable;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPart2;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.IWorkbenchPartOrientation;

public interface IVelteraNavigator extends IAdaptable, IExecutableExtension,
        IPersistable, IViewPart, IWorkbenchPart, IWorkbenchPart2,
        ISetSelectionTarget, IWorkbenchPartOrientation, IResourceNavigator {

	/**
	 * The argument is typed as Object, so callers may pass any element to refresh.
	 */
	public void refresh(Object o);
	
	public boolean isVisible();
	
}
