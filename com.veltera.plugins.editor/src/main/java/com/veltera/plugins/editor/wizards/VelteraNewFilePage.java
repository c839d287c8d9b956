package com.veltera.plugins.editor.wizards;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public abstract class VelteraNewFilePage extends WizardNewFileCreationPage {
	protected Text linkedFileTxt;
	protected boolean advancedControlVisible;
	/**
	 * Only the last path segment becomes the file name: "/tmp/a/prog.cbl" gives "prog.cbl".
	 */
	private ModifyListener modifyListener = ev -> {
		// When the name of the linked file is changed we must
		// retrieve the name of the file excluding the absolute
		// path and use it as the file name.
		setFileName(new File(linkedFileTxt.getText()).getName());
	};

	public VelteraNewFilePage(String pageName, String description,
			IStructuredSelection selection) {
		super(pageName, selection);
		setDescription(description);
	}

	/**
	 * Toggles the advanced controls and keeps the file name in sync with the
	 * linked file text while those controls are visible.
	 */
	@Override
	protected void handleAdvancedButtonSelect() {
		super.handleAdvancedButtonSelect();
		advancedControlVisible = !advancedControlVisible;
		// The listener is detached from the previous control before searching again, so it is
		// never registered twice.
		if (linkedFileTxt != null && !linkedFileTxt.isDisposed()) {
			linkedFileTxt.removeModifyListener(modifyListener);
		}
		if (advancedControlVisible) {
			// If fewer than three Text controls exist, linkedFileTxt keeps its earlier value.
			findLinkedFileTxt((Composite) getControl(), 0);
		} else {
			linkedFileTxt = null;
		}
		if (linkedFileTxt != null && !linkedFileTxt.isDisposed()) {
			linkedFileTxt.addModifyListener(modifyListener);
		}
	}

	/*
	 * Finds the text control that holds the linkedFileName the variable grpNbr
	 * counts the text controls found so far. When the third one is found
	 * linkedFileTxt keeps the Text Control.
	 * 
	 * NOTE: This method is HIGHLY sensible to external changes in the widget.
	 */
	private int findLinkedFileTxt(Composite parent, int grpNbr) {
		// Depth-first search. The Text controls found so far are counted 0, 1, 2, and the third
		// one is taken. A returned count of 3 stops every enclosing loop.
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Text) {
				if (grpNbr >= 2) {
					linkedFileTxt = (Text) children[i];
					return ++grpNbr;
				} else {
					grpNbr++;
				}
			} else if (children[i] instanceof Composite) {
				if ((grpNbr = findLinkedFileTxt((Composite) children[i], grpNbr)) == 3) {
					return grpNbr;
				}
			}
		}
		return grpNbr;
	}
}
