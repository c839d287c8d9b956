/*
 * Editor action for stepping into the next statement. It is enabled only while a current debug
 * target exists and is suspended, and run() sends the "step" command to that target.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.action.Action;

/***********************************************************************
 * This class implements the Action definition for "Step Into" menu.
 ***********************************************************************        
 */
public class StepIntoAction extends VelteraEditorAction
{
  public static final String ID = "com.veltera.plugins.editor.actions.StepIntoAction";
  
  public StepIntoAction(VelteraEditor editor)
  {
    super (IsresourceBundle.getBundle(), "stepIntoAction.", Action.AS_PUSH_BUTTON, editor);
  }
  
  public void update()
  {
    setEnabled(VelteraDebugTarget.getCurrent() != null && 
               VelteraDebugTarget.getCurrent().isSuspended());
  }

  public void run()
  {
    // run() checks for a target again rather than relying on the enabled state set by update().
    // With no target nothing is sent.
    VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
    if (target != null)
      target.putCommand("step");	
  }
}
