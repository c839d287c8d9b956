package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.jface.action.IAction;

public class AutostepAction extends VariableAction {

  public static final String rcsid = "$Id: AutostepAction.java,v 1.7 2007/02/14 10:56:51 devuser Exp $";

  public AutostepAction() {
    super("autoStepAction.",IAction.AS_CHECK_BOX);
  }
  public void run() {
  }
  /**
   * Only the first event in the batch is inspected. When it reports that an VelteraDebugTarget
   * terminated, the check box is cleared.
   */
  public void handleDebugEvents(DebugEvent[] events) {
    super.handleDebugEvents(events);
    if (events[0].getSource() instanceof VelteraDebugTarget)
      if (events[0].getKind() == DebugEvent.TERMINATE)
        proxy.setChecked(false);
  }
}
