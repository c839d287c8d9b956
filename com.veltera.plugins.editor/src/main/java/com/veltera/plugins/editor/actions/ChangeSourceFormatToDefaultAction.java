/*
 * Source format action for the default format. It reports format code 0 and switches the editor
 * with setSourceFormatDefault, so the check mark shows when the editor's format equals 0.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChangeSourceFormatToDefaultAction extends ChangeSourceFormatAction {

  public ChangeSourceFormatToDefaultAction() {
    super();
  }
  
  public ChangeSourceFormatToDefaultAction(String name, String tooltip, ImageDescriptor image) {
    super(name, tooltip, image);
  }
  
  // default source format
  protected final int getSourceFormat() {
    return 0;
  }

  protected void setSourceFormat(VelteraEditor editor) {
    editor.setSourceFormatDefault();
  }

}
