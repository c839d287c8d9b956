package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Event;

/**
 * Show Variable As Hex Action.
 */
public class ShowVariablesAsHexAction extends VariableAction 
{
  public ShowVariablesAsHexAction() 
  {
    super("showVarHexAction.", Action.AS_CHECK_BOX);
  }
   
  /**
   * Writes the check state to "veltera.variableview.showhex". Variables are reloaded and the view
   * redrawn only when the value changed and the target is suspended.
   */
  public void runWithEvent(IAction action, Event event) 
	{
    IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
    boolean oldHex = store.getBoolean("veltera.variableview.showhex");
    store.setValue("veltera.variableview.showhex",action.isChecked());
    if (oldHex != action.isChecked())
    {
      VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
      if (target != null && target.isSuspended())
      {
        target.refreshVariables();
        target.refreshVariablesView();
      }
    }
	}
  
  /**
   * The check box starts from the stored preference, so the menu matches the current setting.
   */
  public void init(IAction action)
  {
    super.init(action);
    action.setChecked(VelteraEditorPlugin.getDefault().getPreferenceStore()
                        .getBoolean("veltera.variableview.showhex"));
  }
}
