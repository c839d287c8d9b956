package com.veltera.plugins.editor.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a new value of a variable. The validator sets the value in the debugged program, so it
 * runs once, on OK, and not while typing; an error message keeps the dialog open.
 */
public class ChangeVariableValueInputDialog extends InputDialog {

	private final IInputValidator validator;

	public ChangeVariableValueInputDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue, IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, null);
		this.validator = validator;
	}

	@Override
	protected void okPressed() {
		String error = validator.isValid(getText().getText());
		setErrorMessage(error);
		if (error == null) {
			super.okPressed();
		}
	}

}
