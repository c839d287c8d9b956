/*
 * Check-box action that turns debugger tracing on or off for the current debug target. run() reads
 * the check state, which JFace has already toggled, and sends either a TraceOnCommand built by a
 * TraceDialog or a TraceOffCommand. The check is put back whenever no command is sent or the
 * debugger answers with a non-zero return code. As a debug event listener inherited from
 * VariableAction, it also clears the check when the first event of a batch is a terminate event
 * from a VelteraDebugTarget.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.debugger.DebugResponse;
import com.veltera.debugger.commands.TraceOffCommand;
import com.veltera.debugger.commands.TraceOnCommand;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.TraceDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/***********************************************************************
 * This class implements the <code>IWorkbenchWindowActionDelegate</code>
 * interface for the "Start/Stop Trace" menu.<br>
 * When a last VelteraDebugTraget is terminate this action listen and set
 * IAction.setChecked(boolean).
 ***********************************************************************        
 */
public class TraceAction extends VariableAction
{
  public static final String rcsid =
    "$Id: TraceAction.java,v 1.6 2008/02/27 14:39:54 jdoe Exp $";
  
  public TraceAction()
  {
    super("traceAction.", Action.AS_CHECK_BOX);
  }
  
  /**
   * An event has occurred.
   */
   public void handleDebugEvents(DebugEvent[] events)
   {
     // The superclass updates the enabled state first; this override only adds the check reset.
     super.handleDebugEvents(events);
     if (events.length > 0 &&
         events[0].getSource() instanceof VelteraDebugTarget)
     {
      // Only the first event of each batch is examined. TERMINATE unchecks the box, and other
      // kinds change nothing.
      switch(events[0].getKind())
      {
        case DebugEvent.TERMINATE:
          proxy.setChecked(false);
        default:
      }          
    } 
  }
  
  public void run() 
  {
    // isChecked() holds the state the user just asked for: true means start tracing, false means
    // stop.
    if (proxy.isChecked())
    {
      IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      // Without an active window no dialog can be opened, so the box goes back to unchecked.
      if (w == null)
      {
        proxy.setChecked(false);
        return;
      }
      TraceDialog d = new TraceDialog(w.getShell(),
                                      IsresourceBundle.getString("start_tr_title"), VelteraDebugTarget.getCurrent().getDebugger());
      d.open();
      TraceOnCommand cmd = (TraceOnCommand) d.getCommand();
      // A null command from the dialog means no trace was started, so the box is unchecked again.
      if (cmd != null)
      {
        DebugResponse res = (DebugResponse) VelteraDebugTarget.getCurrent().processCommand(cmd);
        if (res.getReturnCode() != 0)
        {
          // The first two characters of the response message are dropped before it is logged.
          PluginUtilities.logError(res.getMessage().substring(2));
          proxy.setChecked(false);
        }
      }
      else
      {
        proxy.setChecked(false);
      }
    }
    else
    {
      DebugResponse res = (DebugResponse) VelteraDebugTarget.getCurrent().processCommand(new TraceOffCommand());
      if (res.getReturnCode() != 0)
      {
        PluginUtilities.logError(res.getMessage().substring(2));
        // Stopping failed, so the box is checked again to show tracing as still on.
        proxy.setChecked(true);
      }
    }
  }
}
