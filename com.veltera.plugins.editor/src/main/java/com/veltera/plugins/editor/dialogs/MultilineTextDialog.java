/*
 * Shows a modal JFace dialog holding one scrollable multi-line text box, prefilled with a starting
 * string. openDialog returns the edited text when OK closes the dialog, and null on any other
 * close, because a listener copies the box into value on every edit.
 */
package com.veltera.plugins.editor.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MultilineTextDialog extends Dialog {
	/**
	 * Holds the initial text, then the latest edit.
	 */
	private String value;
	private Text text;
	private String title;
	public MultilineTextDialog(Shell shell, String value, String title) {
		super(shell);
		this.value = value;
		this.title = title;
	}
	
	/*
	 * @see Window#configureShell(Shell)
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
		// A fixed 400 by 400 pixel size replaces the size computed from the contents.
		shell.setSize(400, 400);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(new FillLayout());

		text = new Text(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				value = text.getText();
			}
		});
		// A null start value leaves the box empty.
		if (value != null) {
			text.setText(value);
		}
		return composite;
	}

	public String openDialog() {
		// If the dialog closes any other way than OK, null is returned even when value already
		// holds edits.
		if (super.open() == IDialogConstants.OK_ID) {
			return value;
		}
		return null;
	}

}
