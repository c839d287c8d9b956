/*
 * Adapts SWT mouse and key events into a single editProperty call. Editing happens on Enter, and
 * on a single or double click depending on the "veltera.propertyEditMode" preference.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

public abstract class PropertyEditListener implements MouseListener, KeyListener {
	
	/**
	 * Only the mouse overload is replaced, so the returned listener ignores Enter; keyEdit is the
	 * reverse.
	 */
	public static PropertyEditListener mouseEdit(Consumer<MouseEvent> consumer) {
		return new PropertyEditListener() {
			@Override
			public void editProperty(MouseEvent e) {
				consumer.accept(e);
			}
		};
	}
	
	public static PropertyEditListener keyEdit(Consumer<KeyEvent> consumer) {
		return new PropertyEditListener() {
			@Override
			public void editProperty(KeyEvent e) {
				consumer.accept(e);
			}
		};
	}
	
	public void editProperty(MouseEvent e) {
	}
	
	public void editProperty(KeyEvent e) {
	}

	/**
	 * The preference is read on each event, so a change applies at once; values other than 0 and 2
	 * turn mouse editing off.
	 */
	public final void mouseDoubleClick(MouseEvent e) {
		// edit mode 2: edit on double click
		if (VelteraEditorPlugin.getIntFromStore("veltera.propertyEditMode") == 2) {
			editProperty(e);
		}
	}

	public final void mouseDown(MouseEvent e) {
		// edit mode 0: edit on single click
		if (VelteraEditorPlugin.getIntFromStore("veltera.propertyEditMode") == 0) {
			editProperty(e);
		}
	}

	public final void mouseUp(MouseEvent e) {
	}

	public final void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.CR) {
			editProperty(e);
		}
	}

	public final void keyReleased(KeyEvent e) {
	}
}
