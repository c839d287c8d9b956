/*
 * Launches the JDBC2FD utility as a separate Java process. The command puts the classpath from the
 * manager's settings directly on -cp, adds an optional look-and-feel property, and runs Isrun with
 * an optional -c configuration file and the JDBC2FD utility name. The process is started through
 * the createProcess overload that also takes the manager.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class Jdbc2FdLaunchConfigurationDelegate
    extends VelteraToolsLaunchConfigurationDelegate {

  public static final String ID = "Jdbc2FdConfigurationType";
  public static final String CONF_FILE_ATTR = "jdbc2fd.conffile";

  @SuppressWarnings("unchecked")
  @Override
  public void launch(
      ILaunchConfiguration configuration,
      String mode,
      ILaunch launch,
      IProgressMonitor monitor)
      throws CoreException {

    Jdbc2FdManager manager = ExternalToolManager.getInstance(Jdbc2FdManager.class);

    List commandList = new ArrayList();
    commandList.add(PluginUtilities.getJavaCmd());

    // Unlike the ISL launch, this classpath goes straight onto the command line, and the
    // environment is not altered.
    StringBuilder classpath = new StringBuilder();
    checkClasspath(manager.getClasspath(), classpath);
    String laf = checkLAF(classpath);

    commandList.add("-cp");
    commandList.add(classpath.toString());

    // checkLAF may return null, in which case no swing.defaultlaf property is passed.
    if (laf != null)
    {
    	commandList.add("-Dswing.defaultlaf="+laf);
    }
    commandList.add("com.veltera.invoke.Isrun");

    // Add the name of the configuration file
    String confFile = configuration.getAttribute(CONF_FILE_ATTR, "");

    // An empty or unset attribute adds no -c option.
    if (!confFile.isEmpty()) {
      commandList.add("-c");
      commandList.add(confFile);
    }

    commandList.add("-utility");
    commandList.add("JDBC2FD");

    createProcess(
        commandList, IsresourceBundle.getString("jdbc2fd_desc_lbl"), launch, manager);

  }

}
