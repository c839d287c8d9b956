package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GifeLaunchConfigurationDelegate extends
		VelteraToolsLaunchConfigurationDelegate {
	/**
	 * Launch configuration type id; GifeManager.getId returns it so that start can resolve the
	 * type.
	 */
	public static final String ID = "GifeConfigurationType";
	public static final String FILENAME_ATTR =
			"gife.filename";
	public static final String CONF_FILE_ATTR =
			"gife.conffile";
	public static final String EFD_DICTIONARY_ATTR =
			"gife.efd_dictionary";
	public static final String NOARGS_ATTR =
			"gife.noargs";
	
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		GifeManager manager = ExternalToolManager.getInstance(
				GifeManager.class);
		List<String> args = new ArrayList<String>();
		args.add(PluginUtilities.getJavaCmd());
		// classpath
		StringBuilder classpath = new StringBuilder();
		// Must run before checkLAF, which appends the look-and-feel library after the user entries
		// and the velteRa library.
		checkClasspath(manager.getClasspath(), classpath);
		// lookAndFeel
		String laf = checkLAF(classpath);
		args.add("-cp");
		args.add(classpath.toString());
		// The look-and-feel is a JVM option, so it goes before the main class.
		if (laf != null) {
			args.add("-Dswing.defaultlaf=" + laf);
		}
		args.add("com.veltera.invoke.Isrun");
		String confFile = configuration.getAttribute(
				GifeLaunchConfigurationDelegate.CONF_FILE_ATTR, "");
		if (confFile.length() > 0) {
			args.add("-c");
			args.add(confFile);
		}
		// Defaults to true, so a configuration without this attribute passes no file arguments.
		boolean noargs = configuration.getAttribute(
				GifeLaunchConfigurationDelegate.NOARGS_ATTR, true);
		args.add("-utility");
		args.add("GIFE");
		// The file name is added even when it is empty, while the dictionary follows it only when
		// it is non-empty.
		if (!noargs) {
			args.add(configuration.getAttribute(
					GifeLaunchConfigurationDelegate.FILENAME_ATTR, ""));
			String efdDictionary = configuration.getAttribute(
					GifeLaunchConfigurationDelegate.EFD_DICTIONARY_ATTR, "");
			if (efdDictionary.length() > 0) {
				args.add(efdDictionary);
			}			
		}
		createProcess(args, IsresourceBundle.getString("gife_desc_lbl"), launch,
				manager);
	}
}
