/*
 * Base for editor actions that switch the source format of a VelteraEditor and show a check mark
 * when the editor is in the subclass's format. The action listens to the active editor, so a
 * format change made elsewhere updates the check mark. The IAction used for the check mark is
 * captured in selectionChanged, and check updates are skipped until that has been called.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorEvent;
import com.veltera.plugins.editor.VelteraEditorListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public abstract class ChangeSourceFormatAction extends Action
	implements IEditorActionDelegate, VelteraEditorListener {

	protected IEditorPart editor;

	protected IAction action;

  public ChangeSourceFormatAction() {
    super();
  }
  
  public void sourceFormatChanged(VelteraEditorEvent e) {
    if (action != null) {
      action.setChecked(e.getEditor().getSourceFormat() == getSourceFormat());
    }
  }

  public void editorSaved(VelteraEditorEvent e) {
    //Do nothing	
  }

  /**
   * Returns the code compared with VelteraEditor.getSourceFormat to decide the check mark.
   */
  protected abstract int getSourceFormat();

  public ChangeSourceFormatAction(String name, String tooltip, ImageDescriptor image) {
    super();
    setText(name);
    setToolTipText(tooltip);
    setImageDescriptor(image);
  }
  
	/**
	 * Unregistering from the previous editor before switching means an old editor no longer drives
	 * this action's check state.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
	  if (editor instanceof VelteraEditor) {
	    ((VelteraEditor)editor).removeVelteraEditorListener(this);
	  }
		editor = targetEditor;
    if (editor instanceof VelteraEditor) {
      VelteraEditor ie = (VelteraEditor)editor;
	    ie.addVelteraEditorListener(this);
	    if (action != null) {
	      action.setChecked(ie.getSourceFormat() == getSourceFormat());
	    }
	  }
	}

	public void run(IAction action) {
	  run();
	}

	public void run() {
	  if (editor instanceof VelteraEditor) {
	    VelteraEditor ie = (VelteraEditor)editor;
	    // The listener is detached while the format changes, so this action is not notified of its
	    // own change, and it is reattached afterwards.
	    ie.removeVelteraEditorListener(this);
	    setSourceFormat(ie);
	    ie.addVelteraEditorListener(this);
	  }
	}

  protected abstract void setSourceFormat(VelteraEditor editor);

  public void selectionChanged(IAction action, ISelection selection) {
    this.action = action;
	}

}
