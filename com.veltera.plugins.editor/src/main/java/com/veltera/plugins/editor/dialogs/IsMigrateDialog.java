/*
 * Collects the options for a migration run in a modal dialog and hands them to the caller through
 * getters after the Run button closes it. Three radio buttons choose a mode, and selection
 * listeners enable only the resource groups that mode uses. A separate check box enables the
 * configuration file group. okPressed validates just the inputs that are in use, copies them into
 * the result fields, and only then lets the dialog close. Callers should therefore read the
 * getters only when openDialog returned true.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IsMigrateDialog extends Dialog {
	//GUI
	private Button noArgsBtn;
	private Button silentModeBtn;
	private Button backgroundModeBtn;
	private Button confFileBtn;
	private Button multipleBtn;
	private Label patternLbl;
	private Text patternTxt;
	private ResourceGroup inputGroup;
	private ResourceGroup confFileGroup;
	private ResourceGroup outputGroup;
	private ResourceGroup imageFileGroup;
	//Returned
	private int mode;
	/**
	 * Results written by okPressed. mode is 0 for no arguments, 1 for silent mode with imageFile,
	 * and 2 for background mode with input, output and multiple. The other fields keep their
	 * defaults unless their mode copies them. For example, confFile is filled only when -c is
	 * checked, and pattern only when background mode and multiple are both selected.
	 */
	private String input;
	private String confFile;
	private String imageFile;
	private String output;
	private String pattern;
	private boolean multiple;
	
	public IsMigrateDialog(Shell shell) {
		super(shell);
	}
	
	@Override
	public void okPressed() {
		// Validation runs in two stages: first the configuration file when -c is checked, then
		// only the group the selected mode needs; no-args mode needs none. If any check fails,
		// super.okPressed is skipped and the dialog stays open for correction.
		boolean valid = true;
		if (confFileBtn.getSelection()) {
			valid = confFileGroup.validate();
		}
		if (valid) {
			if (silentModeBtn.getSelection()) {
				valid = imageFileGroup.validate();
			} else if (backgroundModeBtn.getSelection()){
				valid = inputGroup.validate() && outputGroup.validate();
			}
		}
		if (valid) {
			if (confFileBtn.getSelection()) {
				confFile = confFileGroup.getValue(); 
			}
			if (noArgsBtn.getSelection()) {
				mode = 0;
			} else if (silentModeBtn.getSelection()) {
				mode = 1;
				imageFile = imageFileGroup.getValue();
			} else {
				mode = 2;
				input = inputGroup.getValue(); 
				output = outputGroup.getValue();
				multiple = multipleBtn.getSelection();
				if (multiple) {
					pattern = patternTxt.getText();
				}
			}
			super.okPressed();
		}
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(IsresourceBundle.getString("ismigrate_lbl"));
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Only the OK button's text changes to the run label; its id stays OK_ID, so pressing it
		// still goes through okPressed.
		if (id == IDialogConstants.OK_ID) {
			button.setText(IsresourceBundle.getString("run_lbl")); 
		}
		return button;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		confFileBtn = new Button(container, SWT.CHECK); 
		confFileBtn.setText("-c");
		// Each resource group starts disabled, and the listeners below enable it. These groups are
		// created with type 0 and the output group with type 1; the multiple listener later
		// switches between these values and 2.
		confFileGroup = new ResourceGroup(0, null).createClientArea(
				container, IsresourceBundle.getString("conffile_lbl"));
		confFileGroup.setEnabled(false);
		noArgsBtn = new Button(container, SWT.RADIO);
		noArgsBtn.setText(IsresourceBundle.getString("no_args_lbl")); 
		// Preselecting no-args mode matches every mode-specific control starting out disabled.
		noArgsBtn.setSelection(true);
		silentModeBtn = new Button(container, SWT.RADIO);
		silentModeBtn.setText(IsresourceBundle.getString("silent_mode_lbl")); 
		imageFileGroup = new ResourceGroup(0, null).createClientArea(
				container, IsresourceBundle.getString("imagefile_lbl"));
		imageFileGroup.setEnabled(false);
		backgroundModeBtn = new Button(container, SWT.RADIO);
		backgroundModeBtn.setText(IsresourceBundle.getString("bkg_mode_lbl")); 
		Group migrateGroup = new Group(container, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		migrateGroup.setLayout(gridLayout);
		multipleBtn = new Button(migrateGroup, SWT.CHECK); 
		multipleBtn.setText(IsresourceBundle.getString("migrate_multiple_lbl")); 
		multipleBtn.setEnabled(false);
		patternLbl = new Label(migrateGroup, SWT.NONE);
		patternLbl.setText(IsresourceBundle.getString("pattern_lbl")); 
		patternTxt = new Text(migrateGroup, SWT.BORDER);
		patternTxt.setEnabled(false);
		// The child composite spans all three columns of the group, so the input and output groups
		// sit on their own row below the check box, label and text field.
		Composite childCmp = new Composite(migrateGroup, SWT.NONE);
		GridLayout gl = new GridLayout();
		childCmp.setLayout(gl);
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		childCmp.setLayoutData(gd);
		inputGroup = new ResourceGroup(0, null).createClientArea(
				childCmp, IsresourceBundle.getString("input_lbl")); 
		inputGroup.setEnabled(false);
		outputGroup = new ResourceGroup(1, null).createClientArea(
				childCmp, IsresourceBundle.getString("output_lbl")); 
		outputGroup.setEnabled(false);
		// Shared by all three radio buttons. It recomputes every enabled state from the current
		// selections rather than from the event, so the result is the same whichever button fired.
		// The pattern controls need both background mode and a checked multiple box.
		SelectionListener changerbtn = new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				boolean silent = false;
				boolean bkgm = false;
				if (silentModeBtn.getSelection()) {
					silent = true;
				} else if (backgroundModeBtn.getSelection()) {
					bkgm = true;
				}
				imageFileGroup.setEnabled(silent);
				inputGroup.setEnabled(bkgm);
				multipleBtn.setEnabled(bkgm);
				patternLbl.setEnabled(bkgm && multipleBtn.getSelection());
				patternTxt.setEnabled(bkgm && multipleBtn.getSelection());
				outputGroup.setEnabled(bkgm);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		};
		noArgsBtn.addSelectionListener(changerbtn);
		silentModeBtn.addSelectionListener(changerbtn);
		backgroundModeBtn.addSelectionListener(changerbtn);
		confFileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				confFileGroup.setEnabled(confFileBtn.getSelection());
			}
		});
		multipleBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				boolean bool = multipleBtn.getSelection();
				patternLbl.setEnabled(backgroundModeBtn.getSelection() && bool);
				patternTxt.setEnabled(backgroundModeBtn.getSelection() && bool);
				// Checking multiple switches both groups to type 2. Unchecking restores the types
				// they were created with: 0 for input and 1 for output.
				inputGroup.setType(bool ? 2 : 0);
				outputGroup.setType(bool ? 2 : 1);
			}
		});
		return container;
	}
	
	public int getMode() {
		return mode;
	}

	public String getInput() {
		return input;
	}

	public String getOutput() {
		return output;
	}

	public String getConfFile() {
		return confFile;
	}

	public String getImageFile() {
		return imageFile;
	}
	
	public boolean isMultipleInput() {
		return multiple;
	}

	public String getPattern() {
		return pattern;
	}
	
	/**
	 * True only when the dialog closed through the Run button, which happens only after okPressed
	 * has passed validation.
	 */
	public boolean openDialog() {
		return open() == Dialog.OK;
	}
	
	@Override
	public void create() {
		// super.create builds the dialog area, so confFileGroup exists only after this call and
		// focus can be set only then.
		super.create();
		confFileGroup.setFocus();
	}
}
