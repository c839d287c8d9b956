/*
 * Lets a navigator hand off context-menu filling, open events and key presses to another object.
 * Each call also receives the current structured selection.
 */
package com.veltera.plugins.editor.views;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.events.KeyEvent;

public interface VelteraNavigatorAdapter {

	void fillContextMenu(IMenuManager menu, IStructuredSelection sel);

	boolean handleOpen(OpenEvent event, IStructuredSelection sel);

	boolean handleKeyPressed(KeyEvent event, IStructuredSelection sel);
	
}
