/*
 * Source format action for the terminal format. It reports format code 2 and switches the editor
 * with setSourceFormatTerminal, so the check mark shows when the editor's format equals 2.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChangeSourceFormatToTerminalAction extends ChangeSourceFormatAction {

  public ChangeSourceFormatToTerminalAction() {
    super();
  }
  
  public ChangeSourceFormatToTerminalAction(String name, String tooltip, ImageDescriptor image) {
    super(name, tooltip, image);
  }
  
  // terminal source format
  protected final int getSourceFormat() {
    return 2;
  }

  protected void setSourceFormat(VelteraEditor editor) {
    editor.setSourceFormatTerminal();
  }

}
