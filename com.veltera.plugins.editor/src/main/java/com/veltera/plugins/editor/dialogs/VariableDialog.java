/*
 * Edits a name/value pair and leaves the entered text in the package-visible fields var and val
 * after OK. When a name is given, its field is read-only, so only the value can change. With a
 * null name, both fields are editable.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class VariableDialog extends Dialog {
	
	private Text varTxt;
	private Text valTxt;
	/**
	 * Hold the initial values on entry and the edited text after okPressed; Cancel leaves the
	 * initial values.
	 */
	String var;
	String val;
	private String title;

	public VariableDialog(Shell parentShell, String title, String var, String val) {
		super(parentShell);
		this.title = title;
		this.var = var;
		this.val = val;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}
	
	protected Control createDialogArea(Composite parent) {
		// A plain two-column composite is built directly on the parent here instead of using the
		// base dialog area.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label varLbl = new Label(composite, SWT.NONE);
		varLbl.setText(IsresourceBundle.getString("varname_lbl")+":");
		varTxt = new Text(composite,SWT.BORDER);
		
		if(var != null) {
			varTxt.setText(var);
			varTxt.setEditable(false);
		}
		
		GridData gridDatatxt = new GridData(GridData.FILL_HORIZONTAL);
		gridDatatxt.widthHint = 350;
		varTxt.setLayoutData(gridDatatxt);

		Label valLbl = new Label(composite, SWT.NONE);
		valLbl.setText(IsresourceBundle.getString("value_lbl")+":");
		valTxt = new Text(composite,SWT.BORDER);
		if(val != null) valTxt.setText(val);
		
		gridDatatxt = new GridData(GridData.FILL_HORIZONTAL);
		gridDatatxt.widthHint = 350;
		valTxt.setLayoutData(gridDatatxt);		
		
		return composite;
	}
	
	protected void okPressed() {	
		// Read before super.okPressed closes the dialog and disposes the text widgets.
		var = varTxt.getText();
		val = valTxt.getText();
		super.okPressed();
	}
}
