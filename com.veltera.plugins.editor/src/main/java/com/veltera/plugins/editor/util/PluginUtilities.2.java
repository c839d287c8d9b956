package com.veltera.plugins.editor.util;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraNatureExt;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.intf.Factory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Static helpers for library paths, browser opening, and per-resource settings. All state is
 * static and shared by every caller.
 */
public class PluginUtilities {   
	private static Map<IResource, PropertyChangeSupport> resourceListeners;
	private static int browserIdProg;
	
	/**
	 * The config directory always comes first, then each jar, each one preceded by the path
	 * separator.
	 */
	public static String getEmbeddedVelteraLibraryPath() {
		List<File> files = getEmbeddedVelteraLibraryFiles();
		StringBuilder sb = new StringBuilder();
		sb.append(getEmbeddedVelteraConfigPath());
		for (File file : files) {
			sb.append(File.pathSeparator);
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	public static List<URL> getEmbeddedVelteraLibraryURLs() {
		List<File> files = getEmbeddedVelteraLibraryFiles();
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				// Files whose URL cannot be built are dropped without notice.
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	


	public static String getVelteraInstallationDirectory(IProject project) {
		String s = null;
		if (project != null) {
			s = PluginUtilities.getPersistentProperty(project, "Default", "veltera.prjinstallediscobol"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String installed = VelteraEditorPlugin.getStringFromStore("veltera.installediscobol"); //$NON-NLS-1$
		String[] v = installed.split("\\;"); //$NON-NLS-1$
		int n = 0;
		// A project-level index, if set, overrides the global default. Both must be numeric or
		// parseInt throws NumberFormatException.
		if (s != null) {
			n = Integer.parseInt(s);
		} else {
			n = Integer.parseInt(v[0]);
		}
		// The installed list is split on ';' and its first entry holds the default index. Index n
		// maps to entry n+1, whose second comma field is the directory. For
		// "2;p;q,/opt/a;r,/opt/b", n=2 picks "r,/opt/b" and returns "/opt/b". An index of 0, or
		// one past the end, falls back to the embedded marker.
		if (n != 0 && n + 1 < v.length) {
			s = v[n + 1].split("\\,")[1]; //$NON-NLS-1$
		} else {
			s = "Embedded velteRa"; //$NON-NLS-1$
		}
		return s;
	}
	
	public static List<File> getVelteraLibraryFiles(IProject project, boolean wd2, boolean j2ee) {
		return getVelteraLibraryFiles((Object)project, wd2, j2ee);
	}
	
	/**
	 * A RemoteServer lists its files through its client, and wd2 and j2ee are not used for it. Any
	 * failure is printed and the files gathered so far are returned.
	 */
	public static List<File> getVelteraLibraryFiles(Object o, boolean wd2, boolean j2ee) {
		if (o instanceof RemoteServer) {
			List<File> files = new ArrayList<>();
			try {
				for (String s : ((RemoteServer)o).getClient().getVelteraLibraryFiles()) {
					files.add(new File(s));					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return files;
		} else {
			IProject project = (IProject)o;
			String velteraDir = getVelteraInstallationDirectory(project);
			// A null wd2 directory selects the plain "/lib" folder.
			String wd2Dir = wd2 ? getWd2Directory(project) : null;
			return getVelteraLibraryFiles(velteraDir, wd2Dir, j2ee);
		}
	}

	public static String getWd2Directory(IProject project) {
		String wd2Dir;
		IRuntime runtime = Factory.getRuntime(project);
		int version = 0;
		if (runtime instanceof IRuntimeExtension) {
			version = ((IRuntimeExtension)runtime).getVersionNumber();
		}
		// A runtime that is not an IRuntimeExtension counts as version 0 and gets the oldest
		// layout. 2021 and later uses "webdirect", 2020 uses "eis/webdirect", and earlier versions
		// use "eis/wd2".
		if (version >= 2021) {
			wd2Dir = "webdirect";
		} else if (version >= 2020) {
			wd2Dir = "eis" + File.separator + "webdirect";
		} else {
			wd2Dir = "eis" + File.separator + "wd2";
		}
		return wd2Dir;
	}
	
	public static List<File> getVelteraLibraryFiles(String velteraDir, String wd2Dir, boolean j2ee) {
		List<File> files = new ArrayList<>();
		if (wd2Dir != null) {
			// The sub-paths below are joined with '/', so the platform separator from
			// getWd2Directory is normalized first.
			wd2Dir = wd2Dir.replace(File.separatorChar, '/');
		}
		// This literal must match the marker returned by getVelteraInstallationDirectory; any
		// other value is treated as a directory.
		if ("Embedded velteRa".equals(velteraDir)) {
			if (wd2Dir != null) {
				files = getEmbeddedWD2LibraryFiles(false, j2ee);
			} else {
				files = getEmbeddedVelteraLibraryFiles();
			}
		} else {
			String sub = wd2Dir != null ? "/" + wd2Dir + "/lib" : "/lib";
			if (j2ee) {
				sub += "/jee";
			}
			File file = new File(velteraDir + sub);
			// Without a "jee" folder the plain lib folder is used. For example
			// "/webdirect/lib/jee" becomes "/webdirect/lib".
			if (j2ee && !file.exists()) {
				sub = sub.substring(0, sub.length() - "/jee".length());
				file = new File(velteraDir + sub);
			}
			// A missing lib directory yields no jars and no error.
			if (file.exists() && file.isDirectory()) {
				for (File f : file.listFiles((dir, name) -> name.endsWith(".jar") && !name.startsWith("wow"))) {
					files.add(f);
				}
			}
			// The servlet-api jars from the sample folder are added only for the WebDirect layout,
			// after the lib jars.
			if (wd2Dir != null) {
				File sampleFile = new File(velteraDir + "/sample/eis/files");
				if (sampleFile.exists() && sampleFile.isDirectory()) {
					for (File f : sampleFile.listFiles((dir, name) -> 
						name.startsWith("servlet-api") && name.endsWith(".jar"))) {
						files.add(f);
					}
				}
			}
		}		
		return files;
	}

	public static String getVelteraLibraryPath(IProject project) {
		List<File> files = getVelteraLibraryFiles(project, false, false);
		StringBuilder sb = new StringBuilder();
		sb.append(getEmbeddedVelteraConfigPath());
		for (File file : files) {
			sb.append(File.pathSeparator);
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	public static List<URL> getVelteraLibraryURLs(IProject project) {
		List<File> files = getVelteraLibraryFiles(project, false, false);
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	
	private static List<File> getWD2LibraryFiles(IProject project, boolean embedded,
			boolean j2ee) {
		List<File> files = getVelteraLibraryFiles(project, true, j2ee);
		if (embedded) {
			try {
				String embeddedVelteraLocation = PluginUtilities.getPluginInstallLocation(
						"com.veltera.plugins.webdirectlauncher"); //$NON-NLS-1$
				if (embeddedVelteraLocation != null) {
					File base = new File(embeddedVelteraLocation);
					files.add(new File(base.getAbsolutePath() + File.separator + "bin"));
					String name = base.getAbsolutePath() + File.separator + "libs";
					File dir = new File(name);
					// If "libs" is missing, listFiles returns null. The resulting exception is
					// logged by the handler below and the files already collected are returned.
					for (File f : dir.listFiles((d, n) -> n.endsWith(".jar"))) {
						files.add(f);
					}
				}
			} catch (Exception e) {
				PluginUtilities.log(e);
			}
		}
		return files;
	}
	
		
	public static String getWD2LibraryPath(IProject project, boolean embedded, boolean j2ee) {
		List<File> files = getWD2LibraryFiles(project, true, j2ee);
		StringBuilder sb = new StringBuilder();
		sb.append(getEmbeddedVelteraConfigPath());
		for (File file : files) {
			sb.append(File.pathSeparator);
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	public static List<URL> getWD2LibraryURLs(IProject project, boolean embedded, boolean j2ee) {
		List<File> files = getWD2LibraryFiles(project, true, j2ee);
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	
	public static List<File> getEmbeddedWD2LibraryFiles(boolean addbin, boolean j2ee) {
		List<File> files = new ArrayList<>();
		try {
			String embeddedVelteraLocation = PluginUtilities.getPluginInstallLocation(
					"com.veltera.plugins.webdirectlauncher"); //$NON-NLS-1$
			if (embeddedVelteraLocation == null) {
				return files;
			}
			File base = new File(embeddedVelteraLocation);
			List<String> names = new ArrayList<>();
			// The zk folder is always scanned. Its "jee" subfolder replaces it when j2ee is set
			// and that folder exists.
			String name = base.getAbsolutePath() + File.separator + "libs" + File.separator + "zk";
			if (j2ee) {
				String zk = name + File.separator + "jee";
				if (new File(zk).isDirectory()) {
					name = zk;
				}
			}
			names.add(name);
			// The bin entry is a directory, not a jar. It is added before any jar, and "libs" is
			// scanned after zk.
			if (addbin) {
				files.add(new File(base.getAbsolutePath() + File.separator + "bin"));
				names.add(base.getAbsolutePath() + File.separator + "libs");
			}
			for (String s : names) {
				File dir = new File(s);
				for (File f : dir.listFiles((d, n) -> n.endsWith(".jar"))) {
					files.add(f);
				}
			}
		} catch (Exception e) {
			PluginUtilities.log(e);
		}
		return files;
	}
	
	public static String getEmbeddedWD2LibraryPath(boolean j2ee) {
		return getEmbeddedWD2LibraryPath(false, j2ee);
	}

	/**
	 * Unlike the other path builders, this one has no leading config path; separators go only
	 * between entries.
	 */
	public static String getEmbeddedWD2LibraryPath(boolean addbin, boolean j2ee) {
		List<File> files = getEmbeddedWD2LibraryFiles(addbin, j2ee);
		StringBuilder sb = new StringBuilder();
		for (File file : files) {
			if (sb.length() > 0) {
				sb.append(File.pathSeparator);
			}
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	public static List<URL> getEmbeddedWD2LibraryURLs(boolean j2ee) {
		List<File> files = getEmbeddedWD2LibraryFiles(false, j2ee);
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	
	public static String getEmbeddedVelteraConfigPath() {
		try {
			return getPluginInstallLocation("com.veltera.plugins.libraries") + "/config"; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			PluginUtilities.log(e);
		}
		return ""; //$NON-NLS-1$
	}

    public static void openBrowser(final String urlStr) {
    	openBrowser(urlStr, IWorkbenchBrowserSupport.AS_EDITOR);
    }
    	
    public static void openBrowser(final String urlStr, int type) {
 		// The browser opens later on the UI thread, so this returns before it is shown.
 		// browserIdProg is only touched there.
 		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
				if (browserSupport != null) {
					try {
						// Each call gets a new id, so every URL opens in its own browser instance.
						IWebBrowser browser = browserSupport.createBrowser(type, 
								"com.veltera.plugins.editor.VelteraEditor.webBrowser_"
								+ (++browserIdProg),
								urlStr, urlStr);
						browser.openURL(new URL(urlStr));
					} catch (PartInitException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
    
    /**
     * One PropertyChangeSupport per resource, created on first use with the resource as the event
     * source.
     */
    public static void addPropertyChangeListener(IResource resource, PropertyChangeListener listener) {
    	PropertyChangeSupport support = resourceListeners.get(resource);
    	if (support == null) {
    		resourceListeners.put(resource, support = new PropertyChangeSupport(resource));
    	}
    	support.addPropertyChangeListener(listener);
    }
    
    public static void removePropertyChangeListener(IResource resource) {
     	PropertyChangeSupport support = resourceListeners.get(resource);
    	if (support != null) {
    		PropertyChangeListener[] listeners = support.getPropertyChangeListeners();
    		for (int i = 0; i < listeners.length; i++) {
    			support.removePropertyChangeListener(listeners[i]);
    		}
    		resourceListeners.remove(resource);
    	}
    }

    public static void removePropertyChangeListener(IResource resource, PropertyChangeListener listener) {
     	PropertyChangeSupport support = resourceListeners.get(resource);
    	if (support != null) {	
			support.removePropertyChangeListener(listener);
			// The entry is dropped with its last listener, so the map does not keep resources that
			// nobody listens to.
			if (support.getPropertyChangeListeners().length == 0) {
				resourceListeners.remove(resource);
			}
    	}
    }
   
    /**
     * Throws when the project is null, closed, or lacks the base nature. A CoreException is logged
     * and wrapped. On success it returns the extended nature.
     */
    private static VelteraNatureExt checkNature(IProject project) throws InternalErrorException {
		try {
			if (project == null || !project.isOpen() || 
					project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null) { //$NON-NLS-1$
				throw new InternalErrorException();
			}
			return (VelteraNatureExt)project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt"); //$NON-NLS-1$
		} catch (CoreException e) {
			PluginUtilities.log(e);
			throw new InternalErrorException(e);
		}
    }

    /**
     * File lists are keyed by the portable full path, the same key getSettingList uses.
     */
    public static void removePersistentProperties(IFile file) {
		VelteraNatureExt extendedNature = null;
		try {
			extendedNature = checkNature(file.getProject());
		} catch (InternalErrorException e) {
			return;
		}
		String resource = file.getFullPath().toPortableString();
		ProjectSettingList projectSettings = extendedNature.getProjectSettings();
		projectSettings.removeFileSettingList(resource);
    }
    
    public static void copyPersistentProperties(IResource source, IResource target) {
    	// Copies only between two files of the same project; anything else is ignored.
    	if ((source.getProject() != target.getProject()) || 
    			source.getType() != IResource.FILE || target.getType() != IResource.FILE) {
    		return;
    	}
		VelteraNatureExt extendedNature = null;
		try {
			extendedNature = checkNature(source.getProject());
		} catch (InternalErrorException e) {
			return;
		}
		
		String resource = source.getFullPath().toPortableString();
		SettingList fileSettings1 = extendedNature.getProjectSettings().getFileSettingList(resource);
		// A source without its own settings copies nothing, and the target list is created only
		// when there is something to copy.
		if (fileSettings1 == null) {
			return;
		}
		resource = target.getFullPath().toPortableString();
		SettingList fileSettings2 = extendedNature.getProjectSettings().getFileSettingList(resource);
		if (fileSettings2 == null) {
			fileSettings2 = new SettingList(resource);
			extendedNature.getProjectSettings().putFileSettingList(fileSettings2);
		}
		@SuppressWarnings("unchecked")
		Map<String, SettingMode>[] maps = new Map[] { 
				fileSettings1.getModes(), fileSettings1.getRuntimeModes()
		};
		// Parallel to maps: index 0 holds the compile modes, index 1 the runtime modes.
		boolean[] rts = new boolean[] { false, true };
		for (int m = 0; m < maps.length; m++) {
			for (Iterator<String> iterator = maps[m].keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				SettingMode settingMode = maps[m].get(key);
				// Target modes missing from the source are left as they are. Those present in the
				// source have their properties replaced.
				SettingMode copyMode = fileSettings2.getMode(key, rts[m]);
				if (copyMode == null) {
					copyMode = new SettingMode(key); 
					fileSettings2.addMode(copyMode, rts[m]);
				}
				copyMode.setProperties(settingMode.getProperties());
			}
		}
    }

	public static void setPersistentProperty(IResource resource, String mode,
    		String propertyName, String propertyValue) {
		setPersistentProperty(resource, mode, false, propertyName, propertyValue);
    }
    
    public static void setPersistentProperty(IResource resource, String mode, boolean runtime,
    		String propertyName, String propertyValue) {
		setPersistentProperty((Object)resource, mode, runtime, propertyName, propertyValue);
    }

    /**
     * Server modes ("@" prefix) live in the project list. On first use they are created and seeded
     * with the "Release" values of these three options from the preference store.
     */
    private static void addServerModeIfNecessary(ProjectSettingList projectSettings,
    		String serverMode, boolean runtime) {
        if (!projectSettings.hasMode(serverMode, true, runtime)) {
        	projectSettings.addMode(new SettingMode(serverMode), true, runtime);
			IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
			String[] props = new String[] { 
					"-sp=", 
					"-eo=",
					"-lo=" };
			for (String opt : props) {
				String value = PluginUtilities.getStringValue(opt, "Release", store);
				projectSettings.putProperty(serverMode, true, false, opt, value);
			}
        }
    }
    
    public static boolean hasMode(Object o, String mode, boolean runtime) {
		SettingList settings = getSettingList(o, true);
		if (settings != null) {
	        return settings.hasMode(mode, runtime);
		}
		return false;
    }

    /**
     * A null mode means "Default". "@" modes require project settings, since the list is cast to
     * ProjectSettingList. Other modes are written only if they already exist, never created here.
     */
    public static void setPersistentProperty(Object o, String mode, boolean runtime,
    		String propertyName, String propertyValue) {
		SettingList settings = getSettingList(o, true);
		if (settings != null) {
			if (mode == null) {
				mode = "Default";
			}
			boolean starMode = mode.startsWith("@");
			if (starMode) {
				ProjectSettingList projectSettings = (ProjectSettingList)settings;
				addServerModeIfNecessary(projectSettings, mode, runtime);
				// In server modes a null value or the false marker removes the property.
				if (propertyValue == null || propertyValue.equals("___veltera.option.false")) {
					projectSettings.removeProperty(mode, true, runtime, propertyName);
				} else {
					projectSettings.putProperty(mode, true, runtime, propertyName, propertyValue);
				}
			} else {
				if (settings.hasMode(mode, runtime)) {
					String old = settings.getProperty(mode, runtime, propertyName);
					// For a file, null is stored as the false marker rather than removed, so the
					// file keeps an explicit value instead of dropping its own entry. Projects and
					// servers remove it instead.
					if (o instanceof IResource && ((IResource)o).getType() != IResource.PROJECT) {
						if (propertyValue == null) {
							settings.putProperty(mode, runtime, propertyName, "___veltera.option.false");
						} else {
							settings.putProperty(mode, runtime, propertyName, propertyValue);
						}
					} else {
						if (propertyValue == null || propertyValue.equals("___veltera.option.false")) {
							settings.removeProperty(mode, runtime, propertyName);
						} else {
							settings.putProperty(mode, runtime, propertyName, propertyValue);
						}
					}
					// Listeners are keyed by the same object passed in and are notified only for
					// non-"@" modes, with the old value and the value passed in, which may be
					// null.
					PropertyChangeSupport support = resourceListeners.get(o);
					if (support != null) {
						support.firePropertyChange(propertyName, old, propertyValue);
					}
				}
			}
		}
    }
        
    public static String getPersistentProperty(IResource resource, 
    		String mode, String propertyName) {
    	return getPersistentProperty((Object)resource, mode, false, propertyName, false);
    }
    
    public static String getPersistentProperty(IResource resource, 
    		String mode, String propertyName, boolean resolve) {
    	return getPersistentProperty((Object)resource, mode, false, propertyName, resolve);
    }

    public static String getPersistentProperty(IResource resource, 
    		String mode, boolean runtime, String propertyName) {
	return getPersistentProperty((Object)resource, mode, runtime, propertyName, false);
    }
    
    public static String getPersistentProperty(IResource resource, 
    		String mode, boolean runtime, String propertyName, boolean resolve) {
    	return getPersistentProperty((Object)resource, mode, runtime, propertyName, resolve);
    }
    
    public static String getPersistentProperty(Object o, 
    		String mode, boolean runtime, String propertyName) {
    	return getPersistentProperty(o, mode, runtime, propertyName, false);
    }
    
    /**
     * Reads never create file settings, so a file without its own list returns null. Reading an
     * "@" mode does create that server mode as a side effect. Dynamic variables are resolved only
     * for non-null values.
     */
    public static String getPersistentProperty(Object o, 
    		String mode, boolean runtime, String propertyName, boolean resolve) {
    	String propertyValue = null;
		SettingList settings = getSettingList(o, false);
		if (settings != null) {
			if (mode == null) {
				mode = "Default";
			}
			boolean starMode = mode.startsWith("@");
			if (starMode) {
				ProjectSettingList projectSettings = (ProjectSettingList)settings;
				addServerModeIfNecessary(projectSettings, mode, runtime);
				propertyValue = projectSettings.getProperty(mode, true, runtime, propertyName);
			} else {
		        if (settings.hasMode(mode, runtime)) {
				propertyValue = settings.getProperty(mode, runtime, propertyName);
		        }
		    }
		}
		if (propertyValue != null && resolve) {
			propertyValue = resolveDynamicVariables(propertyValue);
		}
		return propertyValue;
    }
    
    public static List<String> getAllOptions(IProject project) {
        String mode = PluginUtilities.getCurrentSettingMode(project);
        String compilerOptions = PluginUtilities.getPersistentProperty(project, mode, "-sp=", true).toString(); //$NON-NLS-1$
		String[] opts = getSyntaxCheckingOptions(project, null, compilerOptions, Factory.getCompiler(project));        
    	return Arrays.asList(opts);
    }
       
    public static void removePersistentProperty(IResource resource, 
    		String mode, String propertyName) {
        removePersistentProperty(resource, mode, false, propertyName);
    }
    
    public static void removePersistentProperty(IResource resource, String mode, boolean runtime,
    		String propertyName) {
		SettingList settings = getSettingList(resource, false);
        if (settings != null) {
	        if (mode == null) {
	        	mode = "Default";
	        }
        	if (settings.hasMode(mode, runtime)) {
	        	settings.removeProperty(mode, runtime, propertyName);
	        }
        }
    }
    
    /**
     * Does nothing when the project fails the nature check.
     */
    public static void putSettingList(SettingList list, IProject project) {
		VelteraNatureExt extendedNature = null;
		try {
			extendedNature = checkNature(project);
		} catch (InternalErrorException e) {
			return;
		}
		ProjectSettingList projectSettings = extendedNature.getProjectSettings();
		projectSettings.putFileSettingList(list);
     }

    public static SettingList getSettingList(IResource settingResource, boolean create) {
    	return getSettingList((Object)settingResource, create);
    }

    /**
     * Anything other than a RemoteServer is cast to IResource. Folders and other resource types
     * get null.
     */
    public static SettingList getSettingList(Object scope, boolean create) {
    	if (scope instanceof RemoteServer) {
    		return ((RemoteServer)scope).getSettings(false);
    	} else {
    		IResource resource = (IResource)scope;
    		
    		VelteraNatureExt extendedNature = null;
    		try {
    			extendedNature = checkNature(resource.getProject());
    		} catch (InternalErrorException e) {
    			return null;
    		}
    		SettingList settings = null;
    		if (resource.getType() == IResource.FILE) {
    			String resourceStr = resource.getFullPath().toPortableString();
    			ProjectSettingList projectSettings = extendedNature.getProjectSettings();
    			settings = projectSettings.getFileSettingList(resourceStr);
    			// A new file list receives an empty copy of every project mode that is not fixed,
    			// both compile and runtime, so the file can hold values for the same modes.
    			if (settings == null && create) {
    				settings = new SettingList(resourceStr);
    				extendedNature.getProjectSettings().putFileSettingList(settings);
    				for (Iterator<SettingMode> i = extendedNature.getProjectSettings().getModes().values().iterator(); i.hasNext();) {
    					SettingMode settingMode = (SettingMode)i.next();
    					if (!SettingMode.isFixedMode(settingMode.getName())) {
    						settings.addMode(new SettingMode(settingMode.getName()), false);
    					}
    				}
    				for (Iterator<SettingMode> i = extendedNature.getProjectSettings().getRuntimeModes().values().iterator(); i.hasNext();) {
    					SettingMode settingMode = (SettingMode)i.next();
    					if (!SettingMode.isRuntimeFixedMode(settingMode.getName())) {
    						settings.addMode(new SettingMode(settingMode.getName()), true);
    					}
    				}
    			}
    		} else if (resource.getType() == IResource.PROJECT) {
    			ProjectSettingList projectSettings = extendedNature.getProjectSettings();
    			settings = projectSettings;
    		}
    		return settings;
    	}
	}
    
	public static String getCurrentSettingMode(IResource resource) {
		return getCurrentSettingMode(resource, false);
	}

	public static String getCurrentSettingMode(IResource resource, boolean runtime) {
		return getCurrentSettingMode((Object)resource, runtime);
	}

	public static String getCurrentSettingMode(Object o, boolean runtime) {
		SettingList settings = getSettingList(o, false);
		if (settings != null) {
			// Servers and projects return their own current mode.
			if (o instanceof RemoteServer || ((IResource)o).getType() == IResource.PROJECT) {
				return settings.getCurrentMode(runtime);
			} else {
				String currentMode = settings.getCurrentMode(runtime);
				if (currentMode == null) {
					// a file without its own mode falls back to the project's current mode
					try {
						VelteraNatureExt extendedNature = (VelteraNatureExt) ((IResource)o).getProject().getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt"); //$NON-NLS-1$
						currentMode = ((ProjectSettingList)extendedNature.getProjectSettings()).getCurrentMode(runtime);
					} catch (CoreException e) {
						return null;
					}
				}
				return currentMode;
			}
		}
		return null;
	}
	
	public static void setCurrentSettingMode(String mode, boolean runtime, IResource resource) {
		setCurrentSettingMode(mode, runtime, (Object)resource);
	}

	/**
	 * Creates the file's list if needed. The status line is refreshed only for projects, later on
	 * the UI thread.
	 */
	public static void setCurrentSettingMode(String mode, boolean runtime, Object o) {
		SettingList settings = getSettingList(o, true);
		if (settings != null) {
			if (runtime) {
				settings.setRuntimeCurrentMode(mode);
			} else {
				settings.setCurrentMode(mode);
			}
		}
		if (o instanceof IProject) {
	        IProject project = (IProject)o;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		            updateStatusLine(activeWorkbenchWindow.getActivePage().getActivePart(), project);
				}
	       	});
		}
	}
}
