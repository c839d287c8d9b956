/*
 * Editor action that toggles a line breakpoint at the editor's last mouse-down line. run() reads
 * that line's text from the document and asks VelteraDebugTarget whether a breakpoint is allowed
 * there, given the project's compiler and compiler tokens. Only then is the breakpoint toggled,
 * and an error dialog is shown if toggling fails.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/***********************************************************************
 * This class implements the Action definition for "Toggle Breakpoint" menu.
 ***********************************************************************        
 */
public class ToggleBreakpointAction extends VelteraEditorAction
{
  public final static String ID   = "com.veltera.plugins.editor.actions.ToggleBreakpointAction";
  
  public ToggleBreakpointAction(VelteraEditor editor)
  {
    super (IsresourceBundle.getBundle(), "toggleBreakpointAction.", Action.AS_PUSH_BUTTON, editor);
  }
  
  /**
   * Left empty, so this action never recomputes its own enabled state.
   */
  public void update()
  {
  }
  
  public void run()
  {
    VelteraEditor velteraEditor = getVelteraEditor();
    int line = velteraEditor.getLastMouseDownLine();
    IDocument document = velteraEditor.getViewer().getDocument();
    // Starts empty, so a BadLocationException, such as a line past the end of the document, passes
    // an empty source line to the check below.
    String sourceLine = "";
    try
    {
      // IDocument.getLineLength includes the line delimiter, so sourceLine ends with it on every
      // line except the last.
      sourceLine = document.get(document.getLineOffset(line),
                                         document.getLineLength(line));
    }
    catch (BadLocationException e)
    {
    }
    if (VelteraDebugTarget.canToggleLineBreakpoints(Factory.getCompiler(velteraEditor.getProject()), Factory.getCompilerTokens(velteraEditor.getProject()), sourceLine))
    {
      try
      {
        VelteraDebugTarget.toggleLineBreakpoints(velteraEditor, line);
      } 
      catch (CoreException e)
      {
        // The stack trace goes to standard error, and the failure status is also shown in an
        // ErrorDialog with no parent shell, title or message.
        e.printStackTrace();
        ErrorDialog.openError(null, null, null, e.getStatus());
      }
    }
  }
}
