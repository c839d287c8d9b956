/*
 * Collects a variable name, and optionally a method/program name, a property name and a new value,
 * and turns them into debugger command text. createDialogArea builds the form from the defaults
 * given to the constructor. okPressed reads the widgets and, when a value is to be set, sends an
 * assignment command straight to the current debug target's invoker. It then stores a display
 * command, which the caller reads through getCommandString after the dialog closes. The hex
 * preference is read once in the constructor and decides both the set-value label and whether -x
 * is added to the commands.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.interfaces.debugger.IDebuggerInvoker;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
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

public class DisplayVariableDialog extends Dialog {

	private Text varTxt;
	private Text propTxt;
	private Text valTxt;
	private Text clsTxt;
	private Button setValBtn;
	private Label propLbl;
	private Button envBtn;

	/**
	 * Defaults from the caller; a null defCls means no method/program field is created, and clsTxt
	 * then stays null for the rest of the dialog's life.
	 */
	private String defVar;
	private String defCls;

	private String title;
	private String commandString;
	private boolean asHex;

	public DisplayVariableDialog(Shell shell, String title,
			String var, String cls) {
		super(shell);
		this.title = title;
		this.defVar = var;
		this.defCls = cls;
        IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		asHex = store.getBoolean("veltera.variableview.showhex");
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(this.title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite dialogComposite = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		dialogComposite.setLayout(gridLayout);
		Group group = new Group(dialogComposite,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		group.setLayout(gridLayout);
		envBtn = new Button(group,SWT.CHECK);
		envBtn.setText(IsresourceBundle.getString("environment_var_lbl"));
		// Environment variables take no property, so checking the box blanks and disables the
		// property field; unchecking enables it again but does not bring back the old text.
		envBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			if (envBtn.getSelection()) {
				propLbl.setEnabled(false);
				propTxt.setEnabled(false);
				propTxt.setText("");
			} else {
				propLbl.setEnabled(true);
				propTxt.setEnabled(true);
			}
		}));
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		envBtn.setLayoutData(gridData);

		Label label = new Label(group,SWT.NONE);
		label.setText(IsresourceBundle.getString("varname_lbl")+":");
		varTxt = new Text(group,SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 220;
		varTxt.setLayoutData(gridData);
		if (defCls != null) {
			label = new Label(group,SWT.NONE);
			label.setText(IsresourceBundle.getString("meth_prg_name_lbl")+":");
			clsTxt = new Text(group,SWT.BORDER);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			clsTxt.setLayoutData(gridData);
		}
		
		propLbl = new Label(group,SWT.NONE);
		propLbl.setText(IsresourceBundle.getString("propname_lbl")+":");
		propTxt = new Text(group,SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		propTxt.setLayoutData(gridData);

		setValBtn = new Button(group,SWT.CHECK);
		setValBtn.setText(asHex?IsresourceBundle.getString("set_hex_value_lbl"):IsresourceBundle.getString("set_value_lbl"));
		setValBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			valTxt.setEnabled(setValBtn.getSelection());
		}));
		valTxt = new Text(group,SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		valTxt.setLayoutData(gridData);
		// The value field starts disabled because the set-value box starts unchecked; the listener
		// above keeps the two in step from then on.
		valTxt.setEnabled(setValBtn.getSelection());

		if (defVar != null) {
			varTxt.setText(defVar);
			// Selecting the prefilled name lets the user replace it just by typing.
			varTxt.selectAll();
		}
		if (clsTxt != null) {
			clsTxt.setText(defCls);
		}
		
		return dialogComposite;
	}

	protected void okPressed() {
		String var;
		String cls;
  		// An empty variable name skips both commands and sets commandString to null, and the
  		// dialog still closes as OK.
  		if ((var = varTxt.getText()).length() > 0) {
			IDebuggerInvoker invoker = VelteraDebugTarget.getCurrent().getInvoker();
			StringBuilder sb = new StringBuilder();
  			// For var PATH and value x this sends "let -env PATH =x" and then stores "display -env
  			// PATH"; the -x and -c options are not added on this path.
  			if (envBtn.getSelection()) {
				if (setValBtn.getSelection()) {
					sb.append("let");
					sb.append(" ");
		  			sb.append("-env");
					sb.append(" ");
  					sb.append(var);
  					sb.append(" =");
  					sb.append(valTxt.getText());
  					IDebugResponse resp = invoker.processCommand(sb.toString());
  					// A nonzero return code shows the debugger's message and returns before
  					// super.okPressed, so the dialog stays open and commandString keeps its
  					// earlier value.
  					if (resp.getReturnCode() != 0) {
						MessageBox errMsg = new MessageBox(super.getShell(), SWT.ICON_ERROR | SWT.OK);
						errMsg.setText(super.getShell().getText());
						errMsg.setMessage(resp.getMessage());
						errMsg.open();
						return;
  					}
				}
	  			sb = new StringBuilder();
				sb.append("display");
				sb.append(" ");
	  			sb.append("-env");
				sb.append(" ");
				sb.append(var);
				commandString = sb.toString();
  			} else {
				// Example: with asHex on, class P, var V, property Q and value 5, this builds "let
				// -x -c P V property Q =5".
				if (setValBtn.getSelection()) {
					sb.append("let");
					if (asHex) {
						sb.append(" ");
						sb.append("-x");
					}
					// An empty class field is treated like no field at all, so -c is only sent
					// together with a name.
					if (clsTxt != null && (cls = clsTxt.getText()).length() > 0) {
						sb.append(" ");
						sb.append("-c");
						sb.append(" ");
	  					sb.append(cls);
					}
					sb.append(" ");
					sb.append(var);
					String prop;
					if ((prop = propTxt.getText()).length() > 0) {
						sb.append(" ");
						sb.append("property");
						sb.append(" ");
	  					sb.append(prop);
					}
					sb.append(" =");
					sb.append(valTxt.getText());
					IDebugResponse resp = invoker.processCommand(sb.toString());
					if (resp.getReturnCode() != 0) {
						MessageBox errMsg = new MessageBox(super.getShell(), SWT.ICON_ERROR | SWT.OK);
						errMsg.setText(super.getShell().getText());
						errMsg.setMessage(resp.getMessage());
						errMsg.open();
						return;
					}
				}
	  			// The display command is built whether or not a value was set; it carries the same
	  			// -x, -c and property parts as the assignment, without the value.
	  			sb = new StringBuilder();
				sb.append("display");
				sb.append(" ");
  				if (asHex) {
  					sb.append("-x");
  					sb.append(" ");
  				}
  				if (clsTxt != null && (cls = clsTxt.getText()).length() > 0) {
  					sb.append(" ");
  					sb.append("-c");
  					sb.append(" ");
	  				sb.append(cls);
  				}
  				sb.append(" ");
  				sb.append(var);
  				String prop;
  				if ((prop = propTxt.getText()).length() > 0) {
  					sb.append(" ");
  					sb.append("property");
  					sb.append(" ");
	  				sb.append(prop);
  				}
  				commandString = sb.toString();
			}
  		} else {
  			commandString = null;
  		}
		super.okPressed();
	}

	/**
	 * Null until OK is pressed with a nonempty variable name, and null again after OK with an
	 * empty one.
	 */
	public String getCommandString() {
		return commandString;
	}

}
