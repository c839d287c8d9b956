package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraOutlinePage;
import com.veltera.plugins.editor.annotations.CopyAnnotation;
import com.veltera.plugins.editor.util.IOFileStorage;
import com.veltera.plugins.editor.util.IOFileStorageEditorInput;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.SelectMarkerRulerAction;

/**
 * Opens the copy file behind the copy annotation on the clicked ruler line. It also hands the
 * caller's outline input and expanded nodes to the opened editor.
 */
public class CopySelectAnnotationAction extends SelectMarkerRulerAction {
  
  public final static String rcsid = "$Id: CopySelectAnnotationAction.java,v 1.6 2009/04/06 09:45:22 devuser Exp $";
  private VelteraEditor editor;
  private IVerticalRulerInfo verticalRuler;
  private CopyAnnotation annotation;

  /**
   * Create a new action using the vertical ruler of the given editor
   * @param bundle ResourceBundle for the Action
   * @param prefix
   * @param editor the editor whose copy annotations are opened
   */
  public CopySelectAnnotationAction(ResourceBundle bundle, String prefix, VelteraEditor editor) {
    this(bundle, prefix, editor, editor.getVRuler());
  }
    
  public CopySelectAnnotationAction(ResourceBundle bundle, String prefix, ITextEditor editor, IVerticalRulerInfo ruler) {
    super(bundle, prefix, editor, ruler);
    if (editor instanceof VelteraEditor) {
      this.editor = (VelteraEditor)editor;
    }
    verticalRuler = ruler;
    // F3 is shown as this action's accelerator.
    setAccelerator(SWT.F3);
  }
  
  private void intRun() {
    findAnnotation();
    if (annotation != null) {
      try {
        IFile file = annotation.getFile();
        IEditorInput inp;
        // A workspace file opens through a FileEditorInput. Otherwise the copy file is read from
        // disk by its file name.
        if (file != null) {
          inp = new FileEditorInput(file);
        } else {
          inp = new IOFileStorageEditorInput(new IOFileStorage(new File(annotation.getFilename()),false));
        }
        // MATCH_INPUT | MATCH_ID reuses an veltera editor already open on the same input instead
        // of opening a second one.
        VelteraEditor velteraEditor = (VelteraEditor)editor.getEditorSite().getPage().openEditor(inp,VelteraEditor.ID,true,IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
        // A copy file opened without a project inherits the caller's project. An existing project
        // is never replaced.
        if (velteraEditor.getProject() == null && editor.getProject() != null) {
        	velteraEditor.setProject(editor.getProject());
        }
        annotation.putAllCopyAnnotation(velteraEditor);
        VelteraOutlinePage src = (VelteraOutlinePage)editor.getOutlinePage();
        VelteraOutlinePage dst = (VelteraOutlinePage)velteraEditor.getOutlinePage();
        // The caller's expanded tree nodes are reapplied only when both outline trees exist.
        dst.setInput(src.getInput());
        if (dst.getTreeViewer() != null && src.getTreeViewer() != null)
          dst.getTreeViewer().setExpandedElements(src.getTreeViewer().getExpandedElements());
      } catch (PartInitException pie) {
        // The editor could not be opened; the user is shown the reason.
        ErrorDialog.openError(editor.getEditorSite().getShell(), null, null, pie.getStatus());
      }
    }
  }
  /**
   * run opens the copy and then does the superclass ruler selection. runWithEvent only opens the
   * copy.
   */
  public void run() {
    intRun();
    super.run();
  }
  private void findAnnotation() {
    
    // Without an veltera editor there is no annotation to open.
    if (editor == null) {
      annotation = null;
      return;
    }
    int line = verticalRuler.getLineOfLastMouseButtonActivity();
    annotation = editor.getCopyAnnotation(line);
  }
  public void runWithEvent(Event event) {
    intRun();
  }
  public void update() {
    // Enabled first, then the superclass gets the final say.
    setEnabled(true);
    super.update();
  }

}
