/*
 * Starts the COBFILEIO utility in a new JVM through the Isrun entry point. Its paths and
 * configuration file come from attributes on the launch configuration, which CobFileIOManager
 * writes in setAttributes. The classpath is the velteRa library path alone, and checkLAF may
 * return a look-and-feel class to set as the Swing default.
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

public class CobFileIOLaunchConfigurationDelegate extends VelteraToolsLaunchConfigurationDelegate {

	public static final String ID = "CobFileIOConfigurationType";

	public static final String EFD_PATH = "cobfileio.efdpath";

	public static final String OUTPUT_PATH = "cobfileio.outputpath";

	public static final String CONF_FILE_ATTR = "cobfileio.conffile";

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {

		CobFileIOManager manager = ExternalToolManager.getInstance(CobFileIOManager.class);
		// Missing attributes default to "", so an unset path adds no system property.
		String efdPath = configuration.getAttribute(EFD_PATH, "");
		String outputPath = configuration.getAttribute(OUTPUT_PATH, "");

		List<String> command = new ArrayList<String>();
		command.add(PluginUtilities.getJavaCmd());
		StringBuilder classpath = new StringBuilder();
		classpath.append(PluginUtilities.getVelteraLibraryPath(null));
		// checkLAF receives the builder before it becomes a string, so anything it appends reaches
		// -cp.
		String laf = checkLAF(classpath);
		command.add("-cp");
		command.add(classpath.toString());
		if (laf != null) {
			command.add("-Dswing.defaultlaf=" + laf);
		}		
		if (efdPath.length() > 0) {
			command.add("-Discobol.cobfileio.efd_path="+efdPath);
		}
		if (outputPath.length() > 0) {
			command.add("-Discobol.cobfileio.output_path="+outputPath);
		}
		// System properties must precede the main class. Everything after it goes to Isrun as
		// arguments, ending with -utility COBFILEIO.
		command.add("com.veltera.invoke.Isrun");
		String confFile = configuration.getAttribute(CONF_FILE_ATTR, "");
		if (confFile.length() > 0) {
			command.add("-c");
			command.add(confFile);
		}
		command.add("-utility");
		command.add("COBFILEIO");
		createProcess(command, IsresourceBundle.getString("cobfileio_desc_lbl"), launch, manager);
	}

}
