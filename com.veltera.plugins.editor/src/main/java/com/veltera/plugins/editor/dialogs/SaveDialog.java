/*
 * Shows the workbench Save As dialog with its window title, title and message taken from the
 * plugin's resource bundle.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SaveAsDialog;

public class SaveDialog extends SaveAsDialog {

	public SaveDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		// Set after the superclass builds the contents, so these texts replace any it applies
		// there.
		getShell().setText(IsresourceBundle.getString("save_lbl"));
		setTitle(IsresourceBundle.getString("save_lbl"));
		setMessage(IsresourceBundle.getString("set_output_file_msg"));
		return c;
	}

}
