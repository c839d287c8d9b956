/*
 * Runs XML2WRK as a separate Java process through com.veltera.invoke.Isrun, with the veltera
 * library on the classpath, using the input, output, prefix and disambiguate attributes stored
 * under the keys below. Missing attributes get defaults here: output is derived from the input
 * name, prefix becomes "0" and disambiguate false. After the process is registered with the launch
 * and the launch manager, a background thread refreshes the output's workspace folder once the
 * process exits with code 0.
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
 * Launch-configuration di XML2WRK
 */
public class XML2WrkLaunchConfigurationDelegate extends VelteraToolsLaunchConfigurationDelegate{

	public static final String ID = "XML2WrkConfigurationType";

	public static final String INPUT_ATTR = "xml2wrk.input";
	public static final String OUTPUT_ATTR = "xml2wrk.output";
	public static final String DISAMBIGUATE_ATTR = "xml2wrk.disambiguate";
	public static final String PREFIX_ATTR = "xml2wrk.prefix";
	
	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		final ArrayList<String> list = new ArrayList<String>();

		// bisogna costruire nome output, se non c'e'
		String defaultoutput = configuration.getAttribute(INPUT_ATTR,"");
		// The extension is cut only if the last dot follows the last separator. "dir/data.xml"
		// becomes "dir/data", giving "dir/data.wrk". For "my.dir/data" the dot at 2 comes before
		// the slash at 6, so the default is "my.dir/data.wrk". With no dot, pos is -1 and nothing
		// is cut.
		int pos = defaultoutput.lastIndexOf('.');
		if ( pos > Math.max(defaultoutput.lastIndexOf('/'), defaultoutput.lastIndexOf(File.separatorChar)) ){
			defaultoutput = defaultoutput.substring(0, pos);
		}
		final String output = configuration.getAttribute(OUTPUT_ATTR,defaultoutput + ".wrk");
		// disambiguate
		final boolean disambiguate = configuration.getAttribute(DISAMBIGUATE_ATTR,false);
		
		final String prefix = configuration.getAttribute(PREFIX_ATTR,String.valueOf(XML2WrkManager.NO_PREFIX));
		
		// Java
		list.add(System.getProperty("java.home", "java") + File.separator +
				"bin" + File.separator + "java"); 
		// veltera library in classpath
		list.add("-cp");
		list.add(PluginUtilities.getVelteraLibraryPath(null));
		list.add("com.veltera.invoke.Isrun");
		// Positional arguments follow in fixed order: input, output, prefix, then disambiguate as
		// "1" or "0", e.g. "in.xml out.wrk 0 1".
		list.add("-utility");
		list.add("XML2WRK");
		// input
		final String input = configuration.getAttribute(INPUT_ATTR,"");
		list.add(input);
		// output
		list.add(output);
		//prefix
		list.add(prefix);
		//disambiguate
		list.add(disambiguate ? "1" : "0");

		try{
			final Process p = DebugPlugin.exec(list.toArray(new String[list.size()]), null);
			launch.addProcess(DebugPlugin.newProcess(launch, p, 
					IsresourceBundle.getString("xml2wrk_lbl")));
			DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);

			final IContainer workspaceOutput = getWorkspaceOutputFolder(output);
			if ( workspaceOutput != null ){
				new Thread(new Runnable() {
					@Override
					public void run() {
						int exitval = 0;
						try {
							exitval = p.waitFor();
						} catch (InterruptedException e) {
							/*nothing*/
						}
						// An interrupted wait leaves exitval at 0, so the refresh still runs.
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
	 * Same lookup as in the WSDL2WRK delegate: the first container at the output's parent
	 * directory, or null when the path has no parent or nothing in the workspace maps there.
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
