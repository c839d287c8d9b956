/*
 * Supplies the server launch with its settings: the preference keys this manager reports for
 * classpath, environment, JVM arguments and working directory, and typed getters that read the
 * server's own options from the plugin's preference store. The getters hold no state and read the
 * store on every call, so a changed preference applies at the next launch. getId ties this manager
 * to AppServerLaunchConfigurationDelegate's configuration type, and the messages and label come
 * from the resource bundle.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

public class AppServerManager extends ExternalToolManager {

	@Override
	public String getAlreadyStartedMessage() {
		return IsresourceBundle.getString("as_already_started_msg");

	}

	@Override
	public String getNotStartedMessage() {
		return IsresourceBundle.getString("as_not_started_msg");
	}

	@Override
	public String getClasspathPreferenceKey() {
		return "veltera.appserver.classpath";
	}

	@Override
	public String getEnvironmentPreferenceKey() {
		return "veltera.appserver.env";
	}

	@Override
	public String getEnvironmentCountPreferenceKey() {
		return "veltera.appserver.env.count";
	}

	@Override
	public String getEnvironmentAppendPreferenceKey() {
		return "veltera.appserver.env.append";
	}
	
	@Override
	public String getJvmArgumentsPreferenceKey() {
		return "veltera.appserver.jvmargs";
	}
	
	@Override
	public String getWorkingDirectoryPreferenceKey() {
		return "veltera.appserver.workdir";
	}

	@Override
	public String getId() {
		return AppServerLaunchConfigurationDelegate.ID;
	}

	@Override
	public String getLabel() {
		return IsresourceBundle.getString("app_server_lbl");
	}

	/**
	 * The launch delegate checks this flag before the IDE server flag, so when both are true this
	 * mode wins.
	 */
	public boolean isAppServerEnabled() {
		return VelteraEditorPlugin.getBooleanFromStore("veltera.appserver.enabled");
	}

	/**
	 * Consulted only when isAppServerEnabled returns false; its port then follows the -port
	 * switch.
	 */
	public boolean isIDEServerServerEnabled() {
		return VelteraEditorPlugin.getBooleanFromStore("veltera.ideserver.enabled");
	}

	public boolean isFileServerEnabled() {
		return VelteraEditorPlugin.getBooleanFromStore("veltera.fileserver.enabled");
	}

	public boolean isHttpServerEnabled() {
		return VelteraEditorPlugin.getBooleanFromStore("veltera.httpserver.enabled");
	}
	
	public String getConfigurationFile() {
		return VelteraEditorPlugin.getStringFromStore("veltera.appserver.conffile");
	}

	/**
	 * Value placed after -port when application server mode is selected.
	 */
	public int getPortNumber() {
		return VelteraEditorPlugin.getIntFromStore("veltera.appaserver.portnumber");
	}

	public int getIDEPortNumber() {
		return VelteraEditorPlugin.getIntFromStore("veltera.ideserver.portnumber");
	}

	/**
	 * Always passed after -hostname, whichever server modes are enabled.
	 */
	public String getHostname() {
		return VelteraEditorPlugin.getStringFromStore("veltera.appserver.hostname");
	}

	public int getFsPortNumber() {
		return VelteraEditorPlugin.getIntFromStore("veltera.fileserver.portnumber");
	}

	public int getHsPortNumber() {
		return VelteraEditorPlugin.getIntFromStore("veltera.httpserver.portnumber");
	}

	/**
	 * Read only when the HTTP server is enabled. It is trimmed by the caller, and a blank value
	 * omits -hsroot.
	 */
	public String getHsBasedir() {
		return VelteraEditorPlugin.getStringFromStore("veltera.httpserver.basedir");
	}
	
	public boolean getReuseAddress() {
		return VelteraEditorPlugin.getBooleanFromStore("veltera.appserver.reuseaddr");
	}

	public boolean isLoggingEnabled() {
		return VelteraEditorPlugin.getBooleanFromStore("veltera.appserver.log.enabled");
	}
	
	/**
	 * Read only when isLoggingEnabled is true, and a null or empty value leaves the log file
	 * property off the command line.
	 */
	public String getLogFile() {
		return VelteraEditorPlugin.getStringFromStore("veltera.appserver.log.file");
	}

}
