/*
 * Lets the user set a monitor on the variable selected in a variables view while the debugger is
 * suspended. selectionChanged() keeps the first selected element when it is a VelteraVariable.
 * run() looks up an existing watchpoint by that variable's name in the active editor and opens a
 * MonitorDialog with it. Whatever watchpoint the dialog returns is marked as the target's last
 * breakpoint and then added to the platform breakpoint manager.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraVariable;
import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.dialogs.MonitorDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SetVariableMonitorAction extends VelteraAbstractAction
{
  
  /**
   * First element of the last selection if it was a VelteraVariable, else null; run() opens no
   * dialog while it is null.
   */
  private VelteraVariable selection;

  public SetVariableMonitorAction()
  {
    super("setVarMonAction.", Action.AS_PUSH_BUTTON);
  }
  
  public void selectionChanged(IAction action, ISelection selection)
  {
    // Reset first, so a selection of another kind or an empty one clears the previously remembered
    // variable.
    this.selection = null;
    if (selection instanceof IStructuredSelection)
    {
      Object[] sele = ((IStructuredSelection)selection).toArray();
      if (sele != null && sele.length > 0 && sele[0] instanceof VelteraVariable)
        this.selection = (VelteraVariable)sele[0];
    }
  }
  
  public void run() 
  {
    VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
    // With no current target, or with a target that is not suspended, the action ends before any
    // dialog opens.
    if (target == null || !target.isSuspended())
      return;
    IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (w == null)
      return;
    if (selection != null)
    {
      VelteraWatchpoint watchpoint = null;
      String mon = null;
      try
      {
        // mon is assigned only after findWatchpoint returns, so a CoreException leaves both
        // watchpoint and mon null and the dialog opens with no preset values.
        watchpoint = VelteraDebugTarget.findWatchpoint(PluginUtilities.getActiveVelteraEditor(), selection.getName());
        mon = selection.getName();
      }
      catch (CoreException ex)
      {
      }
      MonitorDialog dialog = new MonitorDialog(w.getShell(),
                                               IsresourceBundle.getString("set_mon_title"),
                                               watchpoint, mon, null, null, false, VelteraDebugTarget.getCurrent().getDebugger());
      dialog.open();
      // A null watchpoint from the dialog means nothing is registered.
      if (dialog.getWatchpoint() != null)
      {
        try
        {
          // Both steps share one try block, so a CoreException skips any remaining step and is
          // discarded.
          VelteraDebugTarget.getCurrent().setLastBreakpoint(dialog.getWatchpoint());
          DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(dialog.getWatchpoint());           
        }
        catch (CoreException ex)
        {
        }
      }
    }
  }

  /**
   * Workbench events go straight to run(); the action and event arguments are not used.
   */
  public void runWithEvent(IAction action, Event event)
  {
    run();
  }
}
