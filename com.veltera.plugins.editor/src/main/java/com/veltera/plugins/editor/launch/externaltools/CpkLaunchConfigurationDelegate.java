/*
 * Starts the CPK utility in a new JVM through the Isrun entry point, with the same command shape
 * as the COBFILEIO launch but without path properties. The only configuration input is the
 * configuration-file attribute that CpkManager writes, and an empty value omits the -c option.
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

public class CpkLaunchConfigurationDelegate extends VelteraToolsLaunchConfigurationDelegate  {

	public static final String ID = "CpkConfigurationType";
	
	public static final String CONF_FILE_ATTR = "cpk.conffile";

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		
		CpkManager manager = ExternalToolManager.getInstance(CpkManager.class);
		
		List<String> command = new ArrayList<String>();
		command.add(PluginUtilities.getJavaCmd());
		StringBuilder classpath = new StringBuilder();
		// Uses the velteRa library path alone instead of a configurable classpath.
		classpath.append(PluginUtilities.getVelteraLibraryPath(null));
		// checkLAF gets the builder before -cp is added, so anything it appends is included. A
		// non-null result becomes the Swing default look-and-feel property ahead of the main
		// class.
		String laf = checkLAF(classpath);
		command.add("-cp");
		command.add(classpath.toString());
		if (laf != null) {
			command.add("-Dswing.defaultlaf=" + laf);
		}		
		command.add("com.veltera.invoke.Isrun");
		String confFile = configuration.getAttribute(CONF_FILE_ATTR, "");
		if (confFile.length() > 0) {
			command.add("-c");
			command.add(confFile);
		}
		command.add("-utility");
		command.add("CPK");
		createProcess(command, IsresourceBundle.getString("cpk_desc_lbl"), launch, manager);
	}

}
