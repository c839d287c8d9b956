/*
 * Holds the JDBC2FD tool's identity, labels and classpath preference key for the shared
 * external-tool machinery, plus a configuration file path copied into launch configurations.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class Jdbc2FdManager extends ExternalToolManager {

  /**
   * Null until set; setAttributes writes it into the launch configuration.
   */
  private String configurationFile;

  @Override
  public String getAlreadyStartedMessage() {
    return IsresourceBundle.getString("jdbc2fd_already_started_msg");
  }

  @Override
  public String getId() {
    return Jdbc2FdLaunchConfigurationDelegate.ID;
  }

  @Override
  public String getLabel() {
    return IsresourceBundle.getString("jdbc2fd_lbl");
  }

  @Override
  public String getClasspathPreferenceKey() {
    return "veltera.jdbc2fd.classpath";
  }

  public String getConfigurationFile() {
    return configurationFile;
  }

  public void setConfigurationFile(String configurationFile) {
    this.configurationFile = configurationFile;
  }

  @Override
  protected void setAttributes(ILaunchConfigurationWorkingCopy conf) {
    // Uses the key the delegate's launch reads, so the file reaches the command line as -c.
    conf.setAttribute(Jdbc2FdLaunchConfigurationDelegate.CONF_FILE_ATTR, configurationFile);
  }

}
