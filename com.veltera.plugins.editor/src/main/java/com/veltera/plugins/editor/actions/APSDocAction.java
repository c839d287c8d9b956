/*
 * Opens the product documentation in a browser when the workbench window action runs. The online
 * address is the default. It is replaced by a file URL only when the online-view preference is off
 * and the stored local documentation path exists on disk. The other delegate callbacks do nothing.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class APSDocAction extends Action implements IWorkbenchWindowActionDelegate {
  IWorkbenchWindow window;

  private static final String APS_URL = "http://www.docs.example/support/signedin/launchdoc.php?doc=documentation/velteRa2013R2/index.php"; 

  public void dispose() {
  }

  public void init(IWorkbenchWindow window) {
	this.window = window;
  }

  public void run(IAction action) {
    String urlLocator = APS_URL;
    String localDocLocation;
    if (VelteraEditorPlugin.getBooleanFromStore("veltera.viewonlinedoc")) {
      //Keep URL with home page
    } else if (new File(localDocLocation = VelteraEditorPlugin.getStringFromStore("veltera.localdocloc")).exists()) {
      urlLocator = "file://" + localDocLocation;
    } 
    PluginUtilities.openBrowser(urlLocator, 128);
  }

  public void selectionChanged(IAction action, ISelection selection) {
  }
}
