/*
 * Editor action that resumes the current debug target by sending it the "continue" command. It is
 * enabled only while a current target exists and is suspended, and running it without a target
 * does nothing.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

public class ContinueAction extends VelteraEditorAction {

	public final static String ID = "com.veltera.plugins.editor.actions.ContinueAction";
	
  public ContinueAction(VelteraEditor editor) {
    super(IsresourceBundle.getBundle(),"continueAction.",1,editor);
  }
  public void update() {
    setEnabled(VelteraDebugTarget.getCurrent() != null?VelteraDebugTarget.getCurrent().isSuspended():false);
  }
  public void run() {
    if (VelteraDebugTarget.getCurrent() != null)
      VelteraDebugTarget.getCurrent().putCommand("continue");
  }
}
