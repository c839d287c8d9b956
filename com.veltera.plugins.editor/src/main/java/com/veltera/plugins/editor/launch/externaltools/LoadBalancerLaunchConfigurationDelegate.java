/*
 * Launches the load balancer as a separate Java process on the library path. The manager supplies
 * extra JVM arguments, which are placed before the main class. It also supplies an optional -force
 * flag when address reuse is enabled, and the property file, which is always the last argument.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LoadBalancerLaunchConfigurationDelegate
    extends VelteraToolsLaunchConfigurationDelegate {

  public static final String ID = "LoadBalancerConfigurationType";

  @SuppressWarnings("unchecked")
  @Override
  public void launch(
      ILaunchConfiguration configuration,
      String mode,
      ILaunch launch,
      IProgressMonitor monitor)
      throws CoreException {

    LoadBalancerManager manager = ExternalToolManager.getInstance(LoadBalancerManager.class);

    List commandList = new ArrayList();
    commandList.add(PluginUtilities.getJavaCmd());
    commandList.add("-cp");
    commandList.add(
        PluginUtilities.getVelteraLibraryPath(null));

    final String jvmArgs = manager.getJVMArguments();

    // StringTokenizer splits on whitespace only, so "-Xmx512m -Dp=a b" yields three tokens and
    // quotes give no grouping; an empty string adds none.
    StringTokenizer tokenizer = new StringTokenizer(jvmArgs);

    while (tokenizer.hasMoreTokens()) {
      commandList.add(tokenizer.nextToken());
    }

    commandList.add("com.veltera.balancer.LoadBalancer");

    if (manager.getReuseAddress()) {
      commandList.add("-force");
    }

    // The property file is passed as the last argument, after any -force flag.
    commandList.add(manager.getLoadBalancerPropertyFile());

    createProcess(commandList, "LoadBalancer", launch, manager);

  }

}
