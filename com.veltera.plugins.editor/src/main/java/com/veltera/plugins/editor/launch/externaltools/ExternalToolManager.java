/*
 * Launches each external tool as an Eclipse debug launch and keeps its classpath, environment,
 * working directory and JVM arguments in the plugin preference store. A subclass supplies the
 * launch configuration type id, a label and optional preference keys. start builds a working copy,
 * lets the subclass fill its attributes, and hands it to a delegate registered for the
 * velteraTools mode. The tool delegates shown fetch the same manager through getInstance and read
 * its preferences back while building the process. A launch ends either through stop or when
 * handleDebugEvents sees that it has terminated.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.ClasspathItem;
import com.veltera.plugins.editor.util.EnvironmentItem;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Base for the velteRa external tool managers. Each subclass has one shared instance in managers,
 * owns at most one launch at a time, and listens to debug events only while that launch exists.
 */
public abstract class ExternalToolManager implements
		IDebugEventSetListener {
	/**
	 * Built once when the class loads and unmodifiable afterward, so a manager class is reachable
	 * through getInstance only if createItems registers it.
	 */
	private static final Map<Class, Item> managers =
			createItems();

	private static Map<Class, Item> createItems() {
		Map<Class, Item> map = new HashMap<Class, Item>();
		map.put(AppServerManager.class, new Item<AppServerManager>(
				new AppServerManager()));
		map.put(RemoteCompilerManager.class, new Item<RemoteCompilerManager>(
				new RemoteCompilerManager()));
		map.put(LoadBalancerManager.class, new Item<LoadBalancerManager>(
				new LoadBalancerManager()));
		map.put(GifeManager.class, new Item<GifeManager>(new GifeManager()));
		map.put(CpkManager.class, new Item<CpkManager>(new CpkManager()));
        map.put(Jdbc2FdManager.class, new Item<Jdbc2FdManager>(
                new Jdbc2FdManager()));
        map.put(IsMigrateManager.class, new Item<IsMigrateManager>(
                new IsMigrateManager()));
        map.put(IslManager.class, new Item<IslManager>(
                new IslManager()));
        map.put(Stream2WrkManager.class, new Item<Stream2WrkManager>(
                new Stream2WrkManager()));
        map.put(CopyGenManager.class, new Item<CopyGenManager>(
                new CopyGenManager()));
        map.put(CobFileIOManager.class, new Item<CobFileIOManager>(
                new CobFileIOManager()));
        map.put(JUtilManager.class, new Item<JUtilManager>(
                new JUtilManager()));
        map.put(WSDL2WrkManager.class, new Item<WSDL2WrkManager>(
                new WSDL2WrkManager()));
        map.put(XML2WrkManager.class, new Item<XML2WrkManager>(
                new XML2WrkManager()));
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Returns null for any class that is not registered, including this base class. The unchecked
	 * cast holds because each entry is stored under its own class.
	 */
	public static <T extends ExternalToolManager> T getInstance(Class<T> cls) {
		Item t = managers.get(cls);
		return t != null ? (T) t.manager : null;
	}

	/**
	 * Passes false so that idle tools log no not-started message.
	 */
	public static void stopAllManagers() {
		for (Item i : managers.values()) {
			i.manager.stop(false);
		}
	}

	/**
	 * Null when nothing was started, the last start failed, or stop has run. A non-null launch
	 * that has terminated counts as not running.
	 */
	private ILaunch launch;
	
	/**
	 * Called by start before the delegate runs, so the attributes set here are what the delegate
	 * reads from the configuration.
	 */
	protected void setAttributes(ILaunchConfigurationWorkingCopy config) {
	}
	
	/**
	 * A null key, which is the default, makes the matching accessors below return null or false
	 * and ignore writes. The classpath pair passes the key on to ClasspathItem as it is.
	 */
	public String getClasspathPreferenceKey() {
		return null;
	}
	
	public String getEnvironmentPreferenceKey() {
		return null;
	}
	
	public String getEnvironmentCountPreferenceKey() {
		return null;
	}
	
	public String getEnvironmentAppendPreferenceKey() {
		return null;
	}
	
    public String getJvmArgumentsPreferenceKey() {
        return null;
    }
	
	public String getWorkingDirectoryPreferenceKey() {
		return null;
	}

	public abstract String getId();

	/**
	 * Used both as the working copy's name and as the launch label.
	 */
	public abstract String getLabel();

	public String getAlreadyStartedMessage() {
		return null;
	}
	
	public String getNotStartedMessage() {
		return null;
	}

	/**
	 * Logs and returns while a live launch exists. The listener is added only after the delegate
	 * has launched, so events are handled only once a launch is recorded. A CoreException at any
	 * step resets launch to null, so a failed attempt leaves no launch behind.
	 */
	public void start() {
		if (launch != null && !launch.isTerminated()) {
			PluginUtilities.logError(getAlreadyStartedMessage());
			return;
		}
		ILaunchManager launchManager =
				DebugPlugin.getDefault().getLaunchManager();
		try {
			ILaunchConfigurationType lct =
					launchManager.getLaunchConfigurationType(getId());
			// Takes the first delegate the type offers for the velteraTools mode.
			ILaunchDelegate delegate =
					lct.getDelegates(
					VelteraToolsLaunchConfigurationDelegate.modeSet)[0];
			// The working copy is never saved here; it only carries attributes to the delegate.
			ILaunchConfigurationWorkingCopy config = lct.newInstance(null,
					getLabel());
			setAttributes(config);
			launch = new Launch(config, getLabel(), null);
			delegate.getDelegate().launch(config,
					VelteraToolsLaunchConfigurationDelegate.MODE, launch, null);
			DebugPlugin.getDefault().addDebugEventListener(this);
		} catch (CoreException ce) {
			PluginUtilities.logError(ce.getMessage());
			launch = null;
		}
	}

	/**
	 * Removes the launch from the launch manager, then terminates it. launch is cleared and the
	 * listener is removed in every case. The not-started message is logged only when reportInfo is
	 * true and nothing was running.
	 */
	public void stop(boolean reportInfo) {
		if (launch != null && !launch.isTerminated()) {
			try {
				if (DebugPlugin.getDefault() != null) {
					DebugPlugin.getDefault().getLaunchManager().
							removeLaunch(launch);
				}
				launch.terminate();
			} catch (DebugException de) {
			}
		} else if (reportInfo) {
			PluginUtilities.logError(getNotStartedMessage());
		}
		launch = null;
		// The null checks let stop run even when no debug plugin instance is available.
		if (DebugPlugin.getDefault() != null) {
			DebugPlugin.getDefault().removeDebugEventListener(this);
		}
	}

	public final void stop() {
		stop(true);
	}

	/**
	 * Stops only a live launch, so restarting an idle tool logs nothing before starting it.
	 */
	public void restart() {
		if (launch != null && !launch.isTerminated()) {
			stop();
		}
		start();
	}
	
	public ClasspathItem[] getClasspath() {
		return ClasspathItem.getClasspath(getClasspathPreferenceKey());
	}

    public void setClasspath(ClasspathItem[] paths) {
        ClasspathItem.setClasspath(getClasspathPreferenceKey(), paths);
    }

    /**
     * Stores one preference per item as key plus index with the text "NAME=value", and the item
     * count under the count key. Example with GIFE and two items: count 2, "veltera.gife.env0" =
     * "A=1", "veltera.gife.env1" = "B=2". The old indexed entries are reset first, so a shorter
     * list leaves no stale entries. environment must not be null.
     */
    public void setEnvironment(EnvironmentItem[] environment) {
    	// Both keys are needed to locate the indexed entries, so a tool lacking either one stores
    	// nothing.
    	if (getEnvironmentPreferenceKey() == null ||
    			getEnvironmentCountPreferenceKey() == null) {
    		return;
    	}
        IPreferenceStore ps = VelteraEditorPlugin.getDefault().
        		getPreferenceStore();
        // The previous count is read before it is overwritten and tells how many old entries to
        // reset.
        int count = VelteraEditorPlugin.getIntFromStore(
				getEnvironmentCountPreferenceKey());
    	for (int i = 0; i < count; ++i) {
    		ps.setToDefault(getEnvironmentPreferenceKey() + i);
    	}
    	if (environment.length == 0) {
    		ps.setToDefault(getEnvironmentCountPreferenceKey());
    	} else {
    		ps.setValue(getEnvironmentCountPreferenceKey(),
    				environment.length);
    		for (int i = 0; i < environment.length; ++i) {
    			ps.setValue(getEnvironmentPreferenceKey() + i,
    					environment[i].name + '=' + environment[i].value);
    		}
    	}
    }

    /**
     * Splits each indexed entry written by setEnvironment at its first '='. Example: "PATH=a=b"
     * gives name PATH and value a=b, and "A=" gives an empty value. Returns null unless both keys
     * exist, which getEnv treats as inheriting the whole system environment.
     */
    public EnvironmentItem[] getEnvironment() {
    	if (getEnvironmentPreferenceKey() == null ||
    			getEnvironmentCountPreferenceKey() == null) {
    		return null;
    	}
        IPreferenceStore ps = VelteraEditorPlugin.getDefault().
        		getPreferenceStore();
        int count = VelteraEditorPlugin.getIntFromStore(
				getEnvironmentCountPreferenceKey());
        EnvironmentItem[] items = new EnvironmentItem[count];
    	for (int i = 0; i < count; ++i) {
    		String v = ps.getString(getEnvironmentPreferenceKey() + i);
    		int ix = v.indexOf('=');
    		String name = v.substring(0, ix);
    		String value = "";
    		if (ix < v.length() - 1) {
    			value = v.substring(ix + 1);
    		}
    		items[i] = new EnvironmentItem(name, value);
    	}
		return items;
    }
    
    /**
     * False when there is no key, so getEnv then uses the stored items alone.
     */
    public boolean getAppendEnvironment() {
    	if (getEnvironmentAppendPreferenceKey() == null) {
    		return false;
    	}
        return VelteraEditorPlugin.getBooleanFromStore(
        		getEnvironmentAppendPreferenceKey());
    }

    public void setAppendEnvironment(boolean append) {
    	if (getEnvironmentAppendPreferenceKey() == null) {
    		return;
    	}
        IPreferenceStore ps = VelteraEditorPlugin.getDefault().
        		getPreferenceStore();
        ps.setValue(getEnvironmentAppendPreferenceKey(), append);
    }
    
    /**
     * Null when there is no key; createProcess then leaves the working directory unset.
     */
    public String getWorkingDirectory() {
    	if (getWorkingDirectoryPreferenceKey() == null) {
    		return null;
    	}
        return VelteraEditorPlugin.getStringFromStore(
        		getWorkingDirectoryPreferenceKey());
    }

    public void setWorkingDirectory(String workingDirectory) {
    	if (getWorkingDirectoryPreferenceKey() == null) {
    		return;
    	}
        IPreferenceStore ps = VelteraEditorPlugin.getDefault().
        		getPreferenceStore();
        ps.setValue(getWorkingDirectoryPreferenceKey(), workingDirectory);
    }
    
    public String getJVMArguments() {
        if (getJvmArgumentsPreferenceKey() == null) {
            return null;
        }
        return VelteraEditorPlugin.getStringFromStore(
                getJvmArgumentsPreferenceKey());
    }

    public void setJVMArguments(String vmArguments) {
        if (getJvmArgumentsPreferenceKey() == null) {
            return;
        }
        IPreferenceStore ps = VelteraEditorPlugin.getDefault().
                getPreferenceStore();
        ps.setValue(getJvmArgumentsPreferenceKey(), vmArguments);
    }
    
	/**
	 * Ignores what the events contain. Any batch that arrives after the launch has terminated
	 * clears it with stop(false), which also removes this listener.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		if (launch != null && launch.isTerminated()) {
			stop(false);
		}
	}

	private static class Item<T extends ExternalToolManager> {
		T manager;

		Item(T manager) {
			this.manager = manager;
		}
	}
}
