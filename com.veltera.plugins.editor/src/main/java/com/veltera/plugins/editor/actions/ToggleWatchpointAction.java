/*
 * Editor action that toggles a watchpoint on the field named by the current text selection. When
 * the selection is empty it uses the editor's last selected fragment instead. If
 * VelteraDebugTarget rejects the name, a warning is logged; a failure while toggling is logged as
 * an error.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;

/***********************************************************************
 * This class implements the Action definition for "Toggle Watchpoint" menu.
 ***********************************************************************        
 */
public class ToggleWatchpointAction extends VelteraEditorAction
{
  public static final String ID = "com.veltera.plugins.editor.actions.ToggleWatchpointAction";
  
  public ToggleWatchpointAction(VelteraEditor editor)
  {
    super (IsresourceBundle.getBundle(), "toggleWatchpointAction.", Action.AS_PUSH_BUTTON, editor);
  }
  
  /**
   * Empty, so the action keeps whatever enabled state it already has.
   */
  public void update()
  {
  }
  
  public void run()
  {
    VelteraEditor velteraEditor = getVelteraEditor();
    String fieldId = getSelection().getText();
    // For example, a caret with no selected text gives "", so the last fragment the editor
    // recorded is used instead.
    if (fieldId.length() == 0)
      fieldId = velteraEditor.getLastSelectedFragment();
    if (VelteraDebugTarget.canToggleWatchpoints(fieldId))
    {
      try
      {
        VelteraDebugTarget.toggleWatchpoints(velteraEditor, fieldId);
      } 
      catch (CoreException e)
      {
        PluginUtilities.logError(e.toString());
      }
    }
    else
    {
      PluginUtilities.logMessage(IsresourceBundle.getString("operation_unavailable_msg"), 
                                 IResourceStatus.WARNING);
    }
  }
}
