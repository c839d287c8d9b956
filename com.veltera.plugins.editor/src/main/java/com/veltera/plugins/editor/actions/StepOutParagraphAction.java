/*
 * Editor action that sends "outpar" to the current debug target. update() enables it only while
 * such a target exists and is suspended.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.action.Action;

/***********************************************************************
 * This class implements the Action definition for "Step Out of Par." menu.
 ***********************************************************************        
 */
public class StepOutParagraphAction extends VelteraEditorAction
{
  public static final String ID = "com.veltera.plugins.editor.actions.StepOutParagraphAction";
  
  public StepOutParagraphAction(VelteraEditor editor)
  {
    // The "stepOutParagraphAction." prefix is passed with the bundle from
    // IsresourceBundle.getBundle() to the superclass.
    super (IsresourceBundle.getBundle(), "stepOutParagraphAction.", Action.AS_PUSH_BUTTON, editor);
  }

  public void update()
  {
    setEnabled(VelteraDebugTarget.getCurrent() != null && 
               VelteraDebugTarget.getCurrent().isSuspended());
  }
  
  public void run()
  {
    // With no current target the command is dropped without feedback. The suspended state is
    // checked only in update(), not here.
    if (VelteraDebugTarget.getCurrent() != null)
      VelteraDebugTarget.getCurrent().putCommand("outpar");	
  }
}
