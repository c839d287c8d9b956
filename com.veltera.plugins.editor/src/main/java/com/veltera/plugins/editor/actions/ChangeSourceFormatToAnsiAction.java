/*
 * Source format action for ANSI. It reports format code 1 and switches the editor with
 * setSourceFormatAnsi, and its check mark shows when the editor's format equals 1.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChangeSourceFormatToAnsiAction extends ChangeSourceFormatAction {

  public ChangeSourceFormatToAnsiAction() {
    super();
  }
  
  public ChangeSourceFormatToAnsiAction(String name, String tooltip, ImageDescriptor image) {
    super(name, tooltip, image);
  }
  
  // ANSI source format
  protected final int getSourceFormat() {
    return 1;
  }

  protected void setSourceFormat(VelteraEditor editor) {
    editor.setSourceFormatAnsi();
  }

}
