/*
 * Shows a JFace dialog that asks for a variable name, an optional class or program name, a
 * property name, a value and a hex flag, with each field prefilled from the constructor defaults.
 * When OK is pressed, it turns these inputs into a "let" command string, which getCommandString
 * returns after the dialog closes. The command is built before super.okPressed runs, because the
 * widgets are disposed once the dialog closes.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Implementa la dialog per l'input del valore di una variabile. 
 *
 */
public class AcceptVariableDialog extends Dialog 
{
  private Text varTxt;
  private Text clsTxt;
  private Text propTxt;
  private Text valTxt;
  
  private Button hexBtn;
  
  /**
   * Initial field values. A null defCls does more than leave the field empty: it removes the class
   * row entirely, and clsTxt then stays null.
   */
  private String defVar;
  private String defCls;
  private String defVal;
  private String defProp;
  private boolean defHex;
  
  private String title;
  /**
   * Built in okPressed. It is null when the variable name was empty or the dialog was cancelled.
   */
  private String commandString;
  
  public AcceptVariableDialog(Shell shell, String title, String defVar, String defCls, String defVal, String defProp, boolean defHex)
  {
    super(shell);
    this.title = title;
    this.defVar = defVar;
    this.defCls = defCls;
    this.defVal = defVal;
    this.defHex = defHex;
    this.defProp = defProp;
  }
  
  protected void configureShell(Shell shell) 
  {
    super.configureShell(shell);
    shell.setText(title);
  }
  
  protected Control createDialogArea(Composite parent) 
  {
    Composite container = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.numColumns = 1;
    container.setLayout(gl);
    
    Group inputGroup = new Group(container, SWT.NONE); 
    gl = new GridLayout();
    inputGroup.setLayout(gl);
    // The layout is already attached, so setting two columns here still applies: each row is a
    // label followed by its field.
    gl.numColumns = 2; 

    Label label = new Label(inputGroup, SWT.NONE);
    label.setText(IsresourceBundle.getString("varname_lbl") +":");
    varTxt = new Text(inputGroup, SWT.BORDER);
    GridData gd = new GridData();
    gd.widthHint = 220;
    varTxt.setLayoutData(gd);
    // An empty-string defCls still creates the row with an empty field; only null omits it.
    if (defCls != null)
    {
      label = new Label(inputGroup, SWT.NONE);
      label.setText(IsresourceBundle.getString("meth_prg_name_lbl") +":");
      clsTxt = new Text(inputGroup, SWT.BORDER);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      clsTxt.setLayoutData(gd);  
    }
    label = new Label(inputGroup, SWT.NONE);
    label.setText(IsresourceBundle.getString("propname_lbl") +":");
    propTxt = new Text(inputGroup, SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    propTxt.setLayoutData(gd);
    label = new Label(inputGroup, SWT.NONE);
    label.setText(IsresourceBundle.getString("value_lbl") +":");
    valTxt = new Text(inputGroup, SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    valTxt.setLayoutData(gd);
    
    hexBtn = new Button(inputGroup, SWT.CHECK);
    hexBtn.setText(IsresourceBundle.getString("as_hex_lbl"));
    hexBtn.setSelection(defHex);
    // The checkbox spans both columns, so it takes a row by itself.
    gd = new GridData(); gd.horizontalSpan = 2; hexBtn.setLayoutData(gd);
        
    if (defVar != null)
    {
      varTxt.setText(defVar);
      // Selecting the prefilled name means the first keystroke replaces it.
      varTxt.selectAll();
    }
    if (defCls != null) clsTxt.setText(defCls);
    if (defVal != null) valTxt.setText(defVal);
    if (defProp != null) propTxt.setText(defProp);
      
    return container;
  }
  
  protected void okPressed()
  {
    //controllo il nome variabile
    String varName = varTxt.getText();
    if (varName.length() > 0)
    {
      // Example: hex checked, class "PGM", var "X", property "len", value "10" gives "let -x -c
      // PGM X property len =10". There is no space after "=", so an empty value yields "let X =".
      commandString = "let";
      if (hexBtn.getSelection()) commandString += " -x";
      // Checking for null is needed because the class field exists only when defCls was non-null.
      if (clsTxt != null && clsTxt.getText().length() > 0)
      {
        commandString += " -c " + clsTxt.getText();
      }
      commandString += " " + varName;
      if (propTxt.getText().length() > 0)
      {
        commandString += " property " + propTxt.getText();
      }
      commandString += " =" + valTxt.getText();
    }
    else commandString = null;
    super.okPressed();
  } 
  
  public String getCommandString()
  {
    return commandString;
  }
}
