/*
 * Holds the ISL tool's identity, labels and preference keys for the shared external-tool
 * machinery. It also carries a configuration file path that is copied into a launch configuration
 * for the delegate to read.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class IslManager extends ExternalToolManager {

  /**
   * Null until set; it is written into the launch configuration by setAttributes.
   */
  private String configurationFile;

  @Override
  public String getAlreadyStartedMessage() {
    return IsresourceBundle.getString("isl_already_started_msg");
  }

  @Override
  public String getId() {
    return IslLaunchConfigurationDelegate.ID;
  }

  @Override
  public String getLabel() {
    return IsresourceBundle.getString("isl_lbl");
  }

  @Override
  public String getClasspathPreferenceKey() {
    return "veltera.isl.classpath";
  }

  @Override
  public String getEnvironmentPreferenceKey() {
    return "veltera.isl.env";
  }

  @Override
  public String getEnvironmentCountPreferenceKey() {
    return "veltera.isl.env.count";
  }

  @Override
  public String getEnvironmentAppendPreferenceKey() {
    return "veltera.isl.env.append";
  }

  public String getConfigurationFile() {
    return configurationFile;
  }

  public void setConfigurationFile(String configurationFile) {
    this.configurationFile = configurationFile;
  }

  @Override
  protected void setAttributes(ILaunchConfigurationWorkingCopy conf) {
    // Uses the same attribute key that IslLaunchConfigurationDelegate.launch reads back, so the
    // chosen file reaches the command line as -c.
    conf.setAttribute(IslLaunchConfigurationDelegate.CONF_FILE_ATTR, configurationFile);
  }

}
