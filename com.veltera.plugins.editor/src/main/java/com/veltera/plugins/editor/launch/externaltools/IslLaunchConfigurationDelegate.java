/*
 * Launches the ISL utility as a separate Java process from a launch configuration. The command
 * runs com.veltera.invoke.Isrun on the library path, with an optional look-and-feel property and
 * an optional configuration file. The classpath built from the manager's settings is passed
 * through a CLASSPATH environment variable rather than on the command line. That variable replaces
 * any existing CLASSPATH entry, or is inserted at the front of the environment.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class IslLaunchConfigurationDelegate
    extends VelteraToolsLaunchConfigurationDelegate {

  public static final String ID = "IslConfigurationType";
  public static final String CONF_FILE_ATTR = "isl.conffile";

  @SuppressWarnings("unchecked")
  @Override
  public void launch(
      ILaunchConfiguration configuration,
      String mode,
      ILaunch launch,
      IProgressMonitor monitor)
      throws CoreException {

    IslManager manager = ExternalToolManager.getInstance(IslManager.class);

    List commandList = new ArrayList();
    commandList.add(PluginUtilities.getJavaCmd());

    // Filled by checkClasspath from the manager's configured classpath, then read by checkLAF; it
    // ends up only in the CLASSPATH variable set below.
    StringBuilder classpath = new StringBuilder();
    checkClasspath(manager.getClasspath(), classpath);
    String laf = checkLAF(classpath);

    commandList.add("-cp");
    commandList.add(
        PluginUtilities.getVelteraLibraryPath(null));

    // checkLAF may return null, in which case no swing.defaultlaf property is passed.
    if (laf != null)
    {
    	commandList.add("-Dswing.defaultlaf="+laf);
    }
    commandList.add("com.veltera.invoke.Isrun");

    // Add the name of the configuration file
    String confFile = configuration.getAttribute(CONF_FILE_ATTR, "");

    // The attribute defaults to an empty string, so an unset attribute adds no -c option.
    if (!confFile.isEmpty()) {
      commandList.add("-c");
      commandList.add(confFile);
    }

    commandList.add("-utility");
    commandList.add("ISL");

    String[] env = getEnv(manager.getEnvironment(), manager.getAppendEnvironment());

    boolean isWin = Platform.getOS().equals(Platform.OS_WIN32);
    int idx = 0;
    int pos = -1;

    // Windows environment names are case-insensitive, so the comparison uses an upper-cased copy;
    // the array entry itself is not changed.
    for (String var : env) {
      if (isWin) {
        var = var.toUpperCase();
      }

      if (var.startsWith("CLASSPATH=")) {
        pos = idx;
        break;
      }

      idx++;
    }

    String[] newEnv;

    // Either the existing CLASSPATH slot is overwritten, or a copy one longer is made with slot 0
    // free; e.g. {"A=1","Path=x"} becomes {"CLASSPATH=...","A=1","Path=x"}.
    if (pos >= 0) {
      newEnv = env;
    } else {
      pos = 0;
      newEnv = new String[env.length + 1];
      System.arraycopy(env, 0, newEnv, 1, env.length);
    }

    newEnv[pos] = "CLASSPATH=" + classpath;
    createProcess(
        commandList, null, newEnv, IsresourceBundle.getString("isl_desc_lbl"), launch);

  }

}
