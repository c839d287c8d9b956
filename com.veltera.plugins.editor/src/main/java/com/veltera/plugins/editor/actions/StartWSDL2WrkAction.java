/*
 * Workbench window action that collects WSDL2Wrk settings from a dialog and starts the external
 * tool with them. run(IAction) opens a WSDL2WrkDialog on the active window's shell and, after
 * open() returns, reads the input, the output and the V11 flag. When an input was given, all three
 * are passed to the shared WSDL2WrkManager before start() is called. The selection, init and
 * dispose callbacks do nothing.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.dialogs.WSDL2WrkDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.WSDL2WrkManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/***********************************************************************
 * This class implements the <code>IWorkbenchWindowActionDelegate</code>
 * interface for the WSDL2Wrk action.<br>
 ***********************************************************************        
 */
public class StartWSDL2WrkAction extends Action implements IWorkbenchWindowActionDelegate
{
  public void run(IAction action)
  {                   
    WSDL2WrkDialog dialog = new WSDL2WrkDialog(PlatformUI.getWorkbench()
                                                         .getActiveWorkbenchWindow()
                                                         .getShell());
    dialog.open();
    String input = dialog.getInput();
    String output = dialog.getOutput();
    boolean v11Version = dialog.getV11Version();
    // A null input starts nothing; the output is passed on without a null check.
    if (input != null)
    {
      // The manager is looked up by class, and the setters must run before start() so that the
      // tool runs with this dialog's values.
      WSDL2WrkManager manager = ExternalToolManager.getInstance(WSDL2WrkManager.class);
      manager.setInput(input);
      manager.setOutput(output);
      manager.setV11(v11Version);
      manager.start();
    }
  }

  public void selectionChanged(IAction action, ISelection selection)
  {
  }

  public void init(IWorkbenchWindow window)
  {
  }

  public void dispose()
  {
  }
}
