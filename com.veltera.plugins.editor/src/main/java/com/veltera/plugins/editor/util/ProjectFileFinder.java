/*
 * Resolves file names to files on disk by trying the name as given and then each search path with
 * each configured extension, caching every answer. Search paths come from the "-sp=" setting,
 * later option lists can add more, and the project's source folder is appended. Adding a new path
 * clears the cache so earlier misses are retried.
 */
package com.veltera.plugins.editor.util;

import com.veltera.interfaces.compiler.IOptionList;
import com.veltera.interfaces.compiler.OptionedFileFinder;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ProjectFileFinder implements OptionedFileFinder {

	/**
	 * Holds a mix of workspace IContainer and plain File entries; insertion order is also search
	 * order.
	 */
	private final Set copyPaths;
	private final String[] extensions;
	private final Map<String, File> cache = new HashMap<String, File>();
	private final IProject project;
	
	public ProjectFileFinder(IProject project) {
		this(project,
				PluginUtilities.getPersistentProperty(project, PluginUtilities.getCurrentSettingMode(project), "-sp=", true),
				PluginUtilities.getPersistentProperty(project, PluginUtilities.getCurrentSettingMode(project), "-ce=", true));
	}
	
	public ProjectFileFinder(IProject project, String sp, String ce) {
		this.project = project;
		copyPaths = new LinkedHashSet();
		// Runs after project and copyPaths are set because it reads the one and fills the other;
		// the source folder is added after it, so it is searched last unless it was already
		// listed.
		setSP(sp);
		try {
			IContainer cp;
			if (this.project != null && (cp = PluginUtilities.getSourceFolder(this.project)) != null) {
				copyPaths.add(cp);
			}
		} catch (CoreException ex) {
			//ignore
		}
		
		if (ce != null && ce.length() > 0) {
			final String[] es = PluginUtilities.getPathList(ce);
			// The empty extension comes first, so the bare name is tried before any suffix; if
			// getPathList yields cpy and cbl, this holds "", ".cpy", ".cbl".
			extensions = new String[es.length + 1];
			extensions[0] = "";
			for (int i = 0; i < es.length; i++) {
				extensions[1 + i] = "." + es[i];
			}
		} else {
			extensions = new String[]{""};
		}
	}
	
	private void setSP(String sp) {
		boolean different = false;
		if (sp != null && sp.length() > 0) {
			for (String s : PluginUtilities.getPathIterable(sp)) {
				IContainer cp;
				if ((cp = PluginUtilities.getWorkspaceFolder(project, s)) != null) {
					// A single entry can add both a workspace folder and a plain directory.
					different = copyPaths.add(cp) || different;
				}
				String path;
				if ((path = PluginUtilities.getWorkspaceFolderPath(project, s)) != null) {
					different = copyPaths.add(new File(path)) || different;
				}
			}
		}
		if (different) {
			clearCache();
		}
	}
	
	public File findFile(String filename) {
		// Misses are cached as null too, so containsKey is what tells a cached miss from an unseen
		// name.
		if (cache.containsKey(filename)) {
			return cache.get(filename);
		}
		File ret = intFindFile(filename);
		cache.put(filename, ret);
		return ret;
	}
	
	public void clearCache() {
		cache.clear();
	}

	private File intFindFile(String filename) {
		File file = new File(filename);
		if (file.exists() && file.isFile() && file.canRead()) {
			return file;
		}
		for (Object cpo : copyPaths) {
			if (cpo instanceof IContainer) {
				IContainer cp = (IContainer)cpo;
				for (String ext : extensions) {
					final IResource memberFile = PluginUtilities.findMember(cp, new Path(filename + ext));
					final IPath location;
					if (memberFile instanceof IFile && (location = memberFile.getLocation()) != null) {
						return location.toFile();
					}			
				}
			} else {
				File dir = (File)cpo;
				for (String ext : extensions) {
					// Joined with "/" whatever the platform.
					File cpf = new File(dir.getPath() + "/" + filename + ext);
					if (cpf.exists() && !cpf.isDirectory()) {
						return cpf;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Only adds paths; ones already present stay, and if nothing new is added the cache is left as
	 * is.
	 */
	public void setOptionList(Object optionListO) {
		if (optionListO instanceof IOptionList) {
			IOptionList ol = (IOptionList)optionListO;
			String sp = ol.getOption("-sp=");
			if (sp != null) {
				setSP(sp);
			}
		}
	}

}
