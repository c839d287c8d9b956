/*
 * Starts the remote compiler server as a separate Java process. launch reads the configuration
 * file path from the remote compiler manager's preferences and builds a java command from the
 * library classpath, the configuration file and the javac compiler passed as system properties,
 * and the server's main class. It then passes that command, with an environment array, to the
 * inherited createProcess.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class RemoteCompilerLaunchConfigurationDelegate extends VelteraToolsLaunchConfigurationDelegate {

	public static final String ID = "RemoteCompilerConfigurationType"; //$NON-NLS-1$
	
	public RemoteCompilerLaunchConfigurationDelegate() {
	}
	
	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		
		String confFile = ExternalToolManager
				.getInstance(RemoteCompilerManager.class)
				.getRemoteCompilerConfigurationFile();
		
		List<String> cmd = new ArrayList<String>();
		
		String java = PluginUtilities.getJavaCmd();
		cmd.add(java);
				
		cmd.add("-cp"); //$NON-NLS-1$
		String classpath = PluginUtilities.getVelteraLibraryPath(null);
		cmd.add(classpath);
		
        cmd.add("-Discobol.remotecompiler.conf="+confFile); //$NON-NLS-1$
        cmd.add("-Discobol.compiler.javac="+VelteraEditorPlugin.getDefault().getJavacCompiler()); //$NON-NLS-1$

        cmd.add("com.veltera.compiler.remote.server.Server");

        // The child environment copies the current one. The first variable named classpath in any
        // letter case gets the library path appended: with ':' as separator, CLASSPATH=a.jar
        // becomes a.jar:lib. If there is no such variable, a new CLASSPATH holds the library path
        // alone.
        String env[] = null; 
        Map<String, String> v = new HashMap<String, String>();
        v.putAll(System.getenv());
        boolean found = false;
    	for (String key : v.keySet()) {
			if (key.equalsIgnoreCase("classpath")) { //$NON-NLS-1$
				String value = v.get(key);
				v.put(key, value+File.pathSeparator+classpath);
				found = true;
				break;
			}
		}
    	if (!found) {
    		v.put("CLASSPATH", classpath); //$NON-NLS-1$
    	}
    	env = new String[v.size()];
    	int i = 0;
    	for (String key : v.keySet()) {
			env[i++] = key+"="+v.get(key); //$NON-NLS-1$
		}
        
		createProcess(cmd, null, env, "RemoteCompiler", launch);
	}
}
