/*
 * Asks whether to run an external tool with a configuration file, offered as a -c checkbox that
 * enables a file selection group, and relabels OK to run. okPressed checks the group only when the
 * box is ticked. getConfFile returns the group's value afterwards, or null when the box was left
 * unticked.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExternalToolDialog extends Dialog {

	private Button confFileBtn;
	private ResourceGroup confFileGroup;

	private String confFile;

	private final String title;

	public ExternalToolDialog(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
	}

	public void okPressed() {
		boolean isOK = true;
		// A failed validation returns without calling super.okPressed, so the dialog stays open
		// for correction.
		if (confFileBtn.getSelection()) {
			isOK = confFileGroup.validate();
		}
		if (isOK) {
			if (confFileBtn.getSelection()) {
				this.confFile = confFileGroup.getValue();
			}
			super.okPressed();
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	/**
	 * Only the OK button is relabeled; Cancel keeps its default text.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button btn = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			btn.setText(IsresourceBundle.getString("run_lbl"));
		}
		return btn;
	}

	protected Control createDialogArea(Composite parent) {
		Composite dlgArea = (Composite) super.createDialogArea(parent);
		dlgArea.setLayout(new GridLayout());

		confFileBtn = new Button(dlgArea,SWT.CHECK);
		confFileBtn.setText("-c");
		confFileGroup = new ResourceGroup(SWT.NONE,null).createClientArea(dlgArea,IsresourceBundle.getString("conffile_lbl"));
		confFileGroup.setEnabled(false);

		confFileBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			confFileGroup.setEnabled(confFileBtn.getSelection());
		}));

		return dlgArea;
	}
	public String getConfFile() {
		return this.confFile;
	}

	public boolean openDialog() {
		return open() == IDialogConstants.OK_ID;
	}

	/**
	 * Focus is set after super.create because the group only exists once createDialogArea has run
	 * inside it.
	 */
	@Override
	public void create() {
		super.create();
		confFileGroup.setFocus();
	}

}
