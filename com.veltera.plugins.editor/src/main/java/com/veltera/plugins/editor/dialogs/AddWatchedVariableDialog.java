/*
 * Shows a JFace dialog that asks for the full name of a variable to watch and an optional class or
 * program name. On OK, a non-empty name is checked by passing it to
 * VelteraDebugTarget.createVarName with the debugger. If that call throws, the dialog logs the
 * message and stays open; otherwise it closes, and getVarName and getClassName return the inputs.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Implementa la dialog per l'input del nome completo di una 
 * variabile da aggiungere alla lista delle variabili da osservare.
 *
 */
public class AddWatchedVariableDialog extends Dialog 
{
  private Text varTxt;
  private Text clsTxt;
  
  private String defVar;
  
  private String title;
  private String varName;
  /**
   * Stays null unless the class field had text.
   */
  private String className;
  private final IDebugger debugger;
  
  public AddWatchedVariableDialog(Shell shell, IDebugger debugger, String title, String defVar)
  {
    super(shell);
    this.debugger = debugger;
    this.title = title;
    this.defVar = defVar;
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
    gl.numColumns = 2; 

    Label label = new Label(inputGroup, SWT.NONE);
    label.setText(IsresourceBundle.getString("varname_lbl") +":");
    varTxt = new Text(inputGroup, SWT.BORDER);
    GridData gd = new GridData();
    gd.widthHint = 220;
    varTxt.setLayoutData(gd);
    
    label = new Label(inputGroup, SWT.NONE);
    label.setText(IsresourceBundle.getString("meth_prg_name_lbl") +":");
    clsTxt = new Text(inputGroup, SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    clsTxt.setLayoutData(gd);  
    
    if (defVar != null)
    {
      varTxt.setText(defVar);
      varTxt.selectAll();
    }
    
    return container;
  }
  
  protected void okPressed()
  {
    //controllo il nome variabile
    varName = varTxt.getText();
    // An empty name skips the check, and the dialog still closes; getVarName then returns "".
    if (varName.length() > 0)
    {
      try
      {
        // Only the check matters here: an exception means the name is rejected.
        VelteraDebugTarget.createVarName(debugger, varName);
      }
      catch (Exception e)
      {
        PluginUtilities.logError(e.getMessage());
        // Returning before super.okPressed keeps the dialog open so the user can correct the name,
        // though varName already holds the rejected text.
        return;
      }
    }
    if (clsTxt.getText().length() > 0)
    {
      className = clsTxt.getText();
    } 
    // Closes the dialog with the OK return code, after both results have been read from the
    // still-live widgets.
    super.okPressed();
  } 
  
  public String getVarName()
  {
    return varName;
  }
  
  public String getClassName()
  {
    return className;
  }
}
