package com.veltera.plugins.editor.sourceproviders;

import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Base class for source providers that listen to the selection
 * of every opened workbench window.
 */
public abstract class SelectionSourceProvider extends VelteraSourceProvider
	implements IWindowListener, ISelectionListener {

	/*
	 * From AbstractSourceProvider
	 */
	public void dispose() {
		super.dispose();
		PlatformUI.getWorkbench().removeWindowListener(this);		
	}

	/*
	 * From AbstractSourceProvider
	 */
	public void initialize(IServiceLocator locator) {
		super.initialize(locator);
		// Each window's selection listener is added in windowOpened and removed in windowClosed,
		// so listening follows the window's lifetime.
		PlatformUI.getWorkbench().addWindowListener(this);		
	}

	/*
	* From IWindowListener
	*/
	public void windowActivated(IWorkbenchWindow window) {
	}

	/*
	* From IWindowListener
	*/
	public void windowDeactivated(IWorkbenchWindow window) {
	}

	/*
	* From IWindowListener
	*/
	public void windowClosed(IWorkbenchWindow window) {
		window.getSelectionService().removeSelectionListener(this);
	}

	/*
	* From IWindowListener
	*/
	public void windowOpened(IWorkbenchWindow window) {
		window.getSelectionService().addSelectionListener(this);
	}
}
