/*
 * Shared launch plumbing for the external tools: the velteraTools mode that
 * ExternalToolManager.start launches in, classpath and look-and-feel assembly, environment
 * building, and process creation. Each tool delegate calls checkClasspath, then checkLAF on the
 * same builder, then createProcess with its manager. createProcess turns the manager's stored
 * working directory and environment into arguments for DebugPlugin.exec and registers the
 * resulting process and launch.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.lafs.LookAndFeelDescriptor;
import com.veltera.plugins.editor.lafs.LookAndFeelManager;
import com.veltera.plugins.editor.launch.VelteraLaunchConfigurationDelegate;
import com.veltera.plugins.editor.util.ClasspathItem;
import com.veltera.plugins.editor.util.EnvironmentItem;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/**
 * Base launch configuration delegate for the velteRa external tools.
 */
public abstract class VelteraToolsLaunchConfigurationDelegate implements
		ILaunchConfigurationDelegate {
	public static final String MODE = "velteraTools";
	/**
	 * A single-element set used to pick a delegate from the launch configuration type.
	 */
	public static final Set<String> modeSet;

	static {
		Set<String> s = new HashSet<String>();
		s.add(MODE);
		modeSet = Collections.unmodifiableSet(s);
	}

	/**
	 * Appends the current look-and-feel library after a path separator and returns its class name
	 * for -Dswing.defaultlaf. Either one may be null, and nothing is appended when there is no
	 * library. The leading separator relies on checkClasspath having already written at least the
	 * velteRa library.
	 */
	protected static String checkLAF(StringBuilder classpath) {
		LookAndFeelManager lafManager = LookAndFeelManager.getInstance();
		LookAndFeelDescriptor lafDescriptor =
				lafManager.getCurrentLookAndFeel();
		String laf = null;
		String lib = null;
		if (lafDescriptor != null) {
			lib = lafDescriptor.getLibraryName();
			laf = lafDescriptor.getClassName();
		}
		if (lib != null) {
			classpath.append(File.pathSeparator).append(lib);
		}
		return laf;
	}

	/**
	 * Skips items whose exists flag is false and uses the file system location for workspace
	 * resources. The velteRa library is always last. Example on Unix: a.jar and b.jar give
	 * "a.jar:b.jar:<lib>".
	 */
	protected static void checkClasspath(ClasspathItem[] paths,
			StringBuilder classpath) {
		for (ClasspathItem cp : paths) {
			if (cp.exists) {
				if (classpath.length() > 0) {
					classpath.append(File.pathSeparator);
				}
				if (cp.resource != null) {
					classpath.append(cp.resource.getLocation().toOSString());
				} else {
					classpath.append(cp.path);
				}
			}
		}
		if (classpath.length() > 0) {
			classpath.append(File.pathSeparator);
		}
		classpath.append(PluginUtilities.getVelteraLibraryPath(null));
	}
	
    /**
     * Without stored items, the whole system environment is inherited. With items, they are used
     * alone or, when appendEnv is set, they override the system values. Entries come out sorted by
     * name as NAME=value. On Windows the comparator makes Path and PATH a single key, so a stored
     * PATH replaces the system value but keeps the system's spelling.
     */
    protected static String[] getEnv(EnvironmentItem[] items, 
    		boolean appendEnv) {
		// variable names are compared case-insensitively on Windows
		final boolean ignoreCase = Platform.getOS().equals(Platform.OS_WIN32);
		Map<String, String> env = new TreeMap<String, String>(
				(key1, key2) -> ignoreCase ? key1.compareToIgnoreCase(key2)
				: key1.compareTo(key2));
        if (items != null) {
    		if (appendEnv) {
    			env.putAll(System.getenv());
    		}
    		for (EnvironmentItem i : items) {
    			env.put(i.name, i.value);
    		}
        } else {
        	env.putAll(System.getenv());
        }
		VelteraLaunchConfigurationDelegate.addVelteraNativePathEntries(env,
				null);
		String[] arr = new String[env.size()];
		int ix = 0;
		for (String key : env.keySet()) {
			arr[ix++] = key + '=' + env.get(key);
		}
		return arr;
    }

	protected static Process createProcess(List<String> args,
			String processLabel, ILaunch launch, ExternalToolManager manager) {
		String workingDirectory = manager.getWorkingDirectory();
		File wd = null;
		// An empty, missing or non-directory path leaves wd null, so the process starts in the
		// JVM's current directory.
		if (workingDirectory != null && workingDirectory.length() > 0) {
			File f = new File(workingDirectory);
			if (f.exists() && f.isDirectory()) {				
				wd = f;
			}
		}
		return createProcess(args, wd, getEnv(manager.getEnvironment(),
				manager.getAppendEnvironment()), processLabel, launch);
	}

	protected static Process createProcess(List<String> args, File wd,
	        String[] env, String processLabel, ILaunch launch) {
        try {
            Process p = DebugPlugin.exec(args.toArray(
                    new String[args.size()]), wd, env);
            launch.addProcess(DebugPlugin.newProcess(launch, p,
                    processLabel));
            // The launch is registered with the launch manager only after its process is attached.
            // On failure the error is logged and null is returned.
            DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
            return p;
        } catch (CoreException ce) {
            PluginUtilities.log(ce);
        }
        return null;		
	}
}
