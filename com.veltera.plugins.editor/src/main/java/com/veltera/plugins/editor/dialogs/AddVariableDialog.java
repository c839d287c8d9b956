/*
 * Collects a variable name, an optional property, a tree flag and an optional new value, and turns
 * them into a debugger display command. When a value is to be set, okPressed first runs a let
 * command through DebuggerInvoker. If that command's return code is nonzero, it shows the message
 * and keeps the dialog open. Otherwise it builds the display command into commandString and
 * closes, and the caller reads the result through getCommandString after open returns. The
 * environment checkbox switches both commands to the -env form and disables the property and tree
 * controls.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.debugger.DebugResponse;
import com.veltera.debugger.DebuggerInvoker;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddVariableDialog extends Dialog {

	private Text varTxt;
	private Text propTxt;
	private Text valTxt;
	private Button treeBtn;
	private Button setValBtn;
	private Label propLbl;
	private Button envBtn;

	private String defVar;
	private String title;
	/**
	 * Set by okPressed; stays null when OK is pressed with an empty name or the dialog is
	 * cancelled.
	 */
	private String commandString;
	/**
	 * Read once when the dialog is constructed; it chooses both the -x flag and the label of the
	 * value checkbox.
	 */
	private boolean asHex = VelteraEditorPlugin.getDefault().getPreferenceStore()
			.getBoolean("veltera.variableview.showhex"); //$NON-NLS-1$

	public AddVariableDialog(Shell shell, String title, String defVar) {
		super(shell);
		this.title = title;
		this.defVar = defVar;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		composite.setLayout(gl);
		Group gr = new Group(composite, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 2;
		gr.setLayout(gl);
		
		envBtn = new Button(gr, SWT.CHECK);
		envBtn.setText(IsresourceBundle.getString("environment_var_lbl"));
		envBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Clearing the property text and tree choice means that unticking environment mode
				// later starts them blank instead of restoring earlier input.
				if(envBtn.getSelection()) {
					propLbl.setEnabled(false);
					propTxt.setEnabled(false);
					treeBtn.setEnabled(false);
					propTxt.setText(""); //$NON-NLS-1$
					treeBtn.setSelection(false);
				} else {
					propLbl.setEnabled(true);
					propTxt.setEnabled(true);
					treeBtn.setEnabled(true);
				}
			}
			
		});
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		envBtn.setLayoutData(gd);

		Label l1 = new Label(gr, SWT.NONE);
		l1.setText(IsresourceBundle.getString("varname_lbl") + ":");

		varTxt = new Text(gr, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 220;
		varTxt.setLayoutData(gd);

		propLbl = new Label(gr, SWT.NONE);
		propLbl.setText(IsresourceBundle.getString("propname_lbl") + ":");

		propTxt = new Text(gr, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		propTxt.setLayoutData(gd);
		
		treeBtn = new Button(gr, SWT.CHECK);
		treeBtn.setText(IsresourceBundle.getString("as_tree_lbl"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		treeBtn.setLayoutData(gd);
		
		setValBtn = new Button(gr, SWT.CHECK);
		setValBtn.setText(asHex ? IsresourceBundle.getString("set_hex_value_lbl")
				: IsresourceBundle.getString("set_value_lbl"));
		setValBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				valTxt.setEnabled(setValBtn.getSelection());
			}
			
		});
		valTxt = new Text(gr, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		valTxt.setLayoutData(gd);
		// The value field starts disabled because its checkbox starts unticked, and follows that
		// checkbox from then on.
		valTxt.setEnabled(setValBtn.getSelection());
		
		// Selecting the prefilled name lets typing replace it in one step.
		if (defVar != null) {
			varTxt.setText(defVar);
			varTxt.selectAll();
		}
		return composite;
	}

	protected void okPressed() {
		String var;
		String prop;
		// An empty name skips both commands and leaves commandString null, yet the dialog still
		// closes.
		if ((var = varTxt.getText()).length() > 0) {
			StringBuffer cmd = new StringBuffer();
			if(envBtn.getSelection()) {
				if(setValBtn.getSelection()) {
					cmd.append("let"); //$NON-NLS-1$
					cmd.append(" ");
					cmd.append("-env"); //$NON-NLS-1$
					cmd.append(" ");
					cmd.append(var);
					// No space follows the equals sign, so the name x with the value 5 yields let
					// -env x =5.
					cmd.append(" ="); //$NON-NLS-1$
					cmd.append(valTxt.getText());
					DebugResponse r = DebuggerInvoker.processCommand(cmd.toString());
					// A nonzero return code shows the debugger's message and returns before
					// super.okPressed. This keeps the dialog open for correction and leaves
					// commandString unchanged.
					if(r.getReturnCode() != 0) {
						MessageBox mb = new MessageBox(getShell(), 
								SWT.ICON_ERROR | SWT.OK);
						mb.setText(getShell().getText());
						mb.setMessage(r.getMessage());
						mb.open();
						return;
					}
				}
				// The display command is rebuilt in a fresh buffer whether or not a let ran.
				cmd = new StringBuffer();
				cmd.append("display"); //$NON-NLS-1$
				cmd.append(" ");
				cmd.append("-env"); //$NON-NLS-1$
				cmd.append(" ");
				cmd.append(var);
				commandString = cmd.toString();
			} else {
				if(setValBtn.getSelection()) {
					cmd.append("let"); //$NON-NLS-1$
					// Example: with hex on, the name rec, the property len and the value 0A, this
					// builds let -x rec property len =0A.
					if(asHex) {
						cmd.append(" ");
						cmd.append("-x"); //$NON-NLS-1$
					}
					cmd.append(" ");
					cmd.append(var);
					if ((prop = propTxt.getText()).length() > 0) {
						cmd.append(" ");
						cmd.append("property"); //$NON-NLS-1$
						cmd.append(" ");
						cmd.append(prop);
					}
					cmd.append(" ="); //$NON-NLS-1$
					cmd.append(valTxt.getText());
					DebugResponse r = DebuggerInvoker.processCommand(cmd.toString());
					if(r.getReturnCode() != 0) {
						MessageBox mb = new MessageBox(getShell(), 
								SWT.ICON_ERROR | SWT.OK);
						mb.setText(getShell().getText());
						mb.setMessage(r.getMessage());
						mb.open();
						return;
					}
				}				
				cmd = new StringBuffer();
				cmd.append("display"); //$NON-NLS-1$
				cmd.append(" ");
				// Example: with tree and hex on, the name rec and the property len give display
				// -tree -x rec property len; with neither flag and no property the result is
				// display rec.
				if(treeBtn.getSelection()) {
					cmd.append("-tree"); //$NON-NLS-1$
					cmd.append(" ");
				}
				if(asHex) {
					cmd.append("-x"); //$NON-NLS-1$
					cmd.append(" ");
				}
				cmd.append(var);
				if ((prop = propTxt.getText()).length() > 0) {
					cmd.append(" ");
					cmd.append("property"); //$NON-NLS-1$
					cmd.append(" ");
					cmd.append(prop);
				}
				commandString = cmd.toString();
			}
		} else {
			commandString = null;
		}
		// Reached after a successful let, when no value was set, or with an empty name; it closes
		// the dialog with the OK return code.
		super.okPressed();
	}

	/**
	 * Meaningful only after open has returned; null unless OK completed with a non-empty name.
	 */
	public String getCommandString() {
		return commandString;
	}

}
