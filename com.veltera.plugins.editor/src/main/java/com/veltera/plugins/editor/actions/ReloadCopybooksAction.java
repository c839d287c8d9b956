/*
 * Refreshes a project's copy folder with system copybooks taken from plugin bundles or from a
 * local installation. run walks two name lists and passes each name to copyFile, which picks the
 * source and then updates the workspace file or creates it. The target folder is fixed at
 * construction and used by every copy.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.osgi.framework.Bundle;

public class ReloadCopybooksAction extends Action
{
  public final static String ID = "com.veltera.plugins.reloadCopybooksAction";
  private IContainer copyFolder;
  
  public ReloadCopybooksAction (IContainer copyFolder)
  {
    setId (ID);
    setText("Reload velteRa's copybooks");
    this.copyFolder = copyFolder;
  }
  
  public void run ()
  {
    // Without a target folder there is nowhere to write, so the action does nothing.
    if (copyFolder == null)
      return;
    Bundle bundle = Platform.getBundle("com.veltera.plugins.libraries");
    for (String copyBookName : VelteraEditorPlugin.SYSTEM_COPY_BOOKS)
    {
      // System copybooks are created when missing, not only updated.
      copyFile(bundle, copyBookName, true);
    }
    // This bundle may be absent, and then its copybooks are skipped; when present, create is
    // false, so only existing files are refreshed.
    bundle = Platform.getBundle("com.veryant.wow.screendesigner");
    if (bundle != null)
    {
      for (String copyBookName : VelteraEditorPlugin.WOW_SYSTEM_COPY_BOOKS)
      {
        copyFile(bundle, copyBookName, false);
      }
    }
  }

  private void copyFile (Bundle bundle, String copyBookName, boolean create)
  {
    InputStream is = null;
    try
    {
      String velteraDir = PluginUtilities.getVelteraInstallationDirectory(this.copyFolder.getProject());
      // The bundle's copy/ entry is used for an embedded installation and for names in either the
      // embedded or the WOW list; other names come from sample/isdef under the installation
      // directory, and only if that is a readable regular file.
      if ("Embedded velteRa".equals(velteraDir) || 
          VelteraEditorPlugin.EMBEDDED_SYSTEM_COPY_BOOKS.contains(copyBookName) ||
          VelteraEditorPlugin.WOW_SYSTEM_COPY_BOOKS.contains(copyBookName))
      {
        URL url = bundle.getEntry("copy/" + copyBookName);
        if (url != null)
        {
          is = url.openStream();
        }
      }
      else
      {
        File file = new File(velteraDir + File.separator + "sample" + 
            File.separator + "isdef" + File.separator + copyBookName);
        if (file.exists() && file.isFile() && file.canRead ())
        {
          is = new FileInputStream(file);
        }
      }
      // A null stream means no source was found, so the workspace file is left as it is.
      if (is != null)
      {
        Path path = new Path(copyBookName);
        IFile iFile = this.copyFolder.getFile(path);
        if (iFile.exists())
        {
          PluginUtilities.modifyFile(iFile, is, true, false);
        }
        else if (create)
        {
          PluginUtilities.createFile(iFile, is, true);
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      if (is != null) try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
