package com.veltera.plugins.editor.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for entering an environment variable name and value.
 */
public class EnvVarDialog extends Dialog {
	
    /**
     * Value widget
     */
    private Text valueTxt;
    
    /**
     * Title for this dialog.
     */
    private String title;
    
    /**
     * Name widget
     */
    private Text nameTxt;
    
    /**
     * Initial or current name value; may be <code>null</code>.
     */
    private String name;
    
    /**
     * Initial or current value value; may be <code>null</code>.
     */
    private String value;
    
    /**
     * Creates a dialog
     *
     * @param parentShell the parent shell
     * @param title the dialog title, or <code>null</code> if none
     */
    public EnvVarDialog(Shell parentShell, String title) {
        this(parentShell, title, null, null);
    }
    
    /**
     * Creates a dialog
     *
     * @param parentShell the parent shell
     * @param title the dialog title, or <code>null</code> if none
     * @param name the initial name value, or <code>null</code> if none
     * @param value the initial value value, or <code>null</code> if none
     */
    public EnvVarDialog(Shell parentShell, String title, String name,
            String value) {
        super(parentShell);
        this.title = title;
        this.value = value;
        this.name = name;
    }
    
    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    public void okPressed() {
        // Get value input
        value = valueTxt.getText();
        // Get name input
        name = nameTxt.getText();
        // Text is read before super.okPressed because that closes the dialog and disposes the
        // widgets. getName and getValue then return these copies.
        super.okPressed();
    }

    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }
    
    /**
     * Updates the enablement of this dialogs buttons.
     */
    void updateOkButtonEnabledState() {
        // OK is enabled only when the name is a Java identifier. "PATH_2" and "$X" pass; "2X",
        // "MY-VAR" and the empty string do not.
        boolean enabled = true;
        // test the name for correctness
        char value[] = nameTxt.getText().toCharArray();
        // An empty name fails here, so value[0] is read only when at least one character exists.
        enabled &= value.length > 0 && Character.isJavaIdentifierStart(value[0]);
        for (int i = 1; i < value.length && enabled; i++) {
        	char ch = value[i];
        	enabled &= Character.isJavaIdentifierPart(ch);
        }
        Button okButton = getButton(IDialogConstants.OK_ID);
        okButton.setEnabled(enabled);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Run here because getButton returns the OK button only after super has created it. The
        // modify listener covers later edits.
        updateOkButtonEnabledState();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        comp.setLayout(layout);

        // Name
        Label label = new Label(comp, SWT.NONE);
        label.setText("NAME:");
        nameTxt = new Text(comp, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        nameTxt.setLayoutData(data);
        // Value
        label = new Label(comp, SWT.NONE);
        label.setText("VALUE:");
        valueTxt = new Text(comp, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 400;
        valueTxt.setLayoutData(data);
        
        // A given non-empty name is shown read-only, so editing changes only the value. A null
        // value leaves the field empty.
        if (name != null && name.length() > 0) {
            nameTxt.setText(name);
            nameTxt.setEditable(false);
        }
        if (value != null) {
            valueTxt.setText(value);
        }
        // Added after the initial setText. createDialogArea runs before the button bar exists, so
        // an earlier call would find no OK button.
        nameTxt.addModifyListener((ev)->updateOkButtonEnabledState());
        return comp;
    }
    
    /**
     * Returns the name value. This is the value that was entered 
     * when this dialog was closed.
     *
     * @return the name value
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns the value value. This is the value that was entered 
     * when this dialog was closed.
     *
     * @return the value value
     */
    public String getValue() {
        return value;
    }
}
