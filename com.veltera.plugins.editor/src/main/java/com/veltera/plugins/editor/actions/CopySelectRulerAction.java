/*
 * Ruler delegate that opens the copy annotation on a clicked line of a VelteraEditor. The context
 * menu gains an extra open entry when the last clicked ruler line has a copy annotation. Releasing
 * the primary mouse button runs the caller action. setActiveEditor keeps the latest VelteraEditor
 * and caller action that both of these paths rely on.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.annotations.CopyAnnotation;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class CopySelectRulerAction extends AbstractRulerActionDelegate {
  
  public final static String rcsid = "$Id: CopySelectRulerAction.java,v 1.2 2008/02/27 14:39:54 devuser Exp $";

  private VelteraEditor editor;
  private IAction callerAction;

  protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
    return new CopySelectAnnotationAction(IsresourceBundle.getBundle(),"openCopyAction.", editor, rulerInfo);
  }

  public void menuAboutToShow(IMenuManager menu) {
    super.menuAboutToShow(menu);
    boolean result = findAnnotation();
    if (result) {
      // The added action is built from the stored editor and uses that editor's own ruler rather
      // than the one given to createAction.
      menu.add(new CopySelectAnnotationAction(IsresourceBundle.getBundle(),"openCopyAction.", editor));
    }
  }

  public void mouseDoubleClick(MouseEvent event) {
    super.mouseDoubleClick(event);
  }
  
  public void mouseDown(MouseEvent event) {
    super.mouseDown(event);
  }
  
  public void mouseUp(MouseEvent event) {
    super.mouseUp(event);
    // Button 1 is the primary button. Other buttons get only the base handling.
    if (event.button == 1) {
      if (callerAction != null)
        callerAction.run();
    }
  }
  
  public void setActiveEditor (IAction callerAction, IEditorPart targetEditor) {
    super.setActiveEditor(callerAction,targetEditor);
    // Only an veltera editor replaces the stored editor. Any other editor leaves the previous one
    // in place.
    if (targetEditor instanceof VelteraEditor) {
      editor = (VelteraEditor)targetEditor;
    }
    this.callerAction = callerAction;
  }
  
  private boolean findAnnotation() {
    if (editor == null) {
      return false;
    }
    // An annotation is looked up at the line of the last mouse activity on the stored editor's
    // ruler, and false means none was found there.
    int line = editor.getVRuler().getLineOfLastMouseButtonActivity();
    CopyAnnotation a = editor.getCopyAnnotation(line);
    return a != null;
  }

}
