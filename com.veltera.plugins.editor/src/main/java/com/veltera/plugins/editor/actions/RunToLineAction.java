package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.TextSelection;

/***********************************************************************
 * This class implements the Action definition for "Run To Line" menu.
 ***********************************************************************        
 */
public class RunToLineAction extends VelteraEditorAction
{
  public static final String ID = "com.veltera.plugins.editor.actions.RunToLineAction";
  
  public RunToLineAction(VelteraEditor editor)
  {
    super (IsresourceBundle.getBundle(), "runToLineAction.", Action.AS_PUSH_BUTTON, editor);
  }
  
  /**
   * Enabled only while a default debug target exists and is suspended; run() itself checks only
   * that a target exists.
   */
  public void update()
  {
    setEnabled(VelteraDebugTarget.getCurrent() != null && 
               VelteraDebugTarget.getCurrent().isSuspended());
  }

  public void run()
  {
    VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
    TextSelection selection = getSelection();
    if (target != null && selection != null)
    {
      // getStartLine() is zero-based, the debugger expects one-based line numbers
      VelteraDebugTarget.getCurrent().putCommand("to " + (selection.getStartLine() + 1) + " " + getVelteraEditor().getEditorInput().getName());	
    } 
  }
}
