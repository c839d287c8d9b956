/*
 * Builds a java command line for the server from AppServerManager values and passes it to
 * createProcess. The order of the list matters: the classpath, the logging system properties and
 * the user's JVM arguments go before the main class name, and everything after it goes to the
 * server as program arguments. The launch configuration and mode are never read, so every server
 * option comes from the manager.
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

/**
 * Launches the velteRa server as a separate JVM, building its command line from the current
 * AppServerManager preferences on every launch.
 */
public class AppServerLaunchConfigurationDelegate extends VelteraToolsLaunchConfigurationDelegate {

	public static final String ID = "AppServerConfigurationType";

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {

		List<String> command = new ArrayList<String>();
		command.add(PluginUtilities.getJavaCmd());

		AppServerManager manager = ExternalToolManager.getInstance(AppServerManager.class);
		StringBuilder classpath = new StringBuilder();
		// checkClasspath fills the builder from the manager's configured classpath, and the
		// builder is read only after this call returns.
		checkClasspath(manager.getClasspath(), classpath);
		command.add("-cp");
		command.add(classpath.toString());
		if (manager.isLoggingEnabled()) {
			command.add("-Discobol.as.logging=true");
			// The log file property is added only when logging is on and the stored path is
			// non-null and non-empty.
			if (manager.getLogFile() != null && manager.getLogFile().length() > 0) {
				command.add("-Discobol.as.logfile=" + manager.getLogFile());
			}
		}
		String jvmArgs = manager.getJVMArguments();
		// StringTokenizer splits on whitespace only, so an argument in quotes that contains spaces
		// becomes several tokens, and an empty string adds nothing.
		StringTokenizer st = new StringTokenizer(jvmArgs);
		while (st.hasMoreTokens()) {
			command.add(st.nextToken());
		}
		command.add("com.veltera.as.AppServerImpl");
		command.add("-hostname");
		command.add(manager.getHostname());
		// Application server mode takes precedence. If both it and the IDE server are enabled,
		// only -as with getPortNumber is passed. If neither is enabled, neither a mode switch nor
		// -port is added.
		if (manager.isAppServerEnabled()) {
			command.add("-as");
			command.add("-port");
			command.add(Integer.toString(manager.getPortNumber()));
		} else if (manager.isIDEServerServerEnabled()) {
			command.add("-ide");
			command.add("-port");
			command.add(Integer.toString(manager.getIDEPortNumber()));
		}
		if (manager.isFileServerEnabled()) {
			command.add("-fs");
			command.add("-fsport");
			command.add(Integer.toString(manager.getFsPortNumber()));
		}
		if (manager.isHttpServerEnabled()) {
			command.add("-hs");
			command.add("-hsport");
			command.add(Integer.toString(manager.getHsPortNumber()));
			String hsBaseDir = manager.getHsBasedir();
			if (hsBaseDir != null && (hsBaseDir = hsBaseDir.trim()).length() > 0) {
				command.add("-hsroot");
				command.add(hsBaseDir);
			}
		}
		String cfgFile = manager.getConfigurationFile();
		if (cfgFile != null && ((cfgFile = cfgFile.trim()).length() > 0)) {
			// The value is split at its first slash into at most two arguments. For example,
			// "conf/main" gives "conf" and "main", "conf" gives just "conf", and "conf/" gives
			// only "conf" because nothing follows the slash.
			int i = cfgFile.indexOf('/');
			if (i < 0) {
				i = cfgFile.length();
			}
			command.add(cfgFile.substring(0, i));
			if (i < cfgFile.length() - 1) {
				command.add(cfgFile.substring(i + 1));
			}
		}
		createProcess(command, "velteRa Server", launch, manager);
	}

}
