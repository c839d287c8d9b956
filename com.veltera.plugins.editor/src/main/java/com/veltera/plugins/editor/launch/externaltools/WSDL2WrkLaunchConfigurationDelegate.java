/*
 * Turns a WSDL2WRK launch configuration into a separate Java process running
 * com.veltera.utility.WSDL2Wrk with the veltera library on the classpath. The process is
 * registered with the launch, and the launch is added to the debug launch manager. When the
 * output's parent folder maps to a workspace container, a background thread waits for the process
 * and refreshes that folder on exit code 0, so the generated file appears in the workspace.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Launch-configuration di WSDL2WRK
 */
public class WSDL2WrkLaunchConfigurationDelegate extends VelteraToolsLaunchConfigurationDelegate{

	/**
	 * Launch configuration type id returned by WSDL2WrkManager.getId; the attribute keys below are
	 * the ones that manager writes.
	 */
	public static final String ID = "WSDL2WrkConfigurationType";

	public static final String INPUT_ATTR = "wsdl2wrk.input";
	public static final String OUTPUT_ATTR = "wsdl2wrk.output";
	public static final String V11_ATTR = "wsdl2wrk.v11";
	
	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// Command line, e.g. "<java.home>/bin/java -cp <lib> com.veltera.utility.WSDL2Wrk -v1.1 -o
		// out/a.wrk in.wsdl"; -v1.1 appears only when V11_ATTR is true.
		final ArrayList<String> list = new ArrayList<String>();
		// Java
		list.add(System.getProperty("java.home", "java") + File.separator +
				"bin" + File.separator + "java"); 
		// veltera library in classpath
		list.add("-cp");
		list.add(PluginUtilities.getVelteraLibraryPath(null));
		list.add("com.veltera.utility.WSDL2Wrk");
		// -v1.1
		final boolean v11 = configuration.getAttribute(V11_ATTR, false);
		if ( v11 ){
			list.add("-v1.1");
		}
		// occorre sapere da -o qual'e' la cartella; il nome del file non e'
		// significativo.
		final String output = configuration.getAttribute(OUTPUT_ATTR,"");
		list.add("-o");
		list.add(output);
		// input
		final String input = configuration.getAttribute(INPUT_ATTR,"");
		list.add(input);
		// A CoreException from starting or registering the process is logged and not rethrown, so
		// the caller sees a normal return.
		try{
			final Process p = DebugPlugin.exec(list.toArray(new String[list.size()]), null);
			launch.addProcess(DebugPlugin.newProcess(launch, p, 
					IsresourceBundle.getString("wsdl2wrk_lbl")));
			DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);

			final IContainer workspaceOutput = getWorkspaceOutputFolder(output);
			if ( workspaceOutput != null ){
				new Thread(new Runnable() {
					@Override
					public void run() {
						// If the wait is interrupted, exitval stays 0, so the folder is still
						// refreshed.
						int exitval = 0;
						try {
							exitval = p.waitFor();
						} catch (InterruptedException e) {
							/*nothing*/
						}
						if ( exitval == 0 ){
							try {
								workspaceOutput.refreshLocal(IResource.DEPTH_ONE, null);
							} catch (CoreException e) {
								/*nothing*/
							}
						}
					}
				}).start();
			}
		} catch (CoreException e) {
			PluginUtilities.log(e);
		}
	}
	/**
	 * Returns the first workspace container at the parent directory of output, or null when output
	 * has no parent ("" or a bare "a.wrk") or no container maps there; a relative "out/a.wrk" is
	 * made absolute by toURI against the JVM working directory.
	 */
	private IContainer getWorkspaceOutputFolder(String output) {
		final File file = new File(output);
		if ( file.getParentFile() != null ){
			URI uri = file.getParentFile().toURI();
			final IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().
			findContainersForLocationURI(uri);
			if ( containers != null && containers.length > 0 ){
				return containers[0];
			}
		}		
		return null; 
	}

}
