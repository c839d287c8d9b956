/*
 * Holds one classpath entry (its path, a kind code, whether it exists and its workspace resource)
 * and turns a whole classpath to and from one preference-store string. Each entry is stored as its
 * one-digit type followed by its path, with ';' between entries. getClasspath reads the stored
 * string, split by PluginUtilities.getPathList, and checks each path against the file system or
 * the workspace. setClasspath writes the array back in the same form.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;

public class ClasspathItem
{
	public static final int PROJECT=1;
	public static final int FOLDER=2;
	public static final int FILE=3;
	public static final int EXT_FOLDER=4;
	public static final int EXT_FILE=5;
	
	public String path;
	public boolean exists;
	public int type;
	public IResource resource;
	
	public ClasspathItem(String path, boolean exists, int type) {
		this.path = path;
		this.exists = exists;
		this.type = type;
	}
	
	/**
	 * Items are equal when their paths match, whatever their type or existence flag.
	 */
	public boolean equals(Object obj) {
		return path.equals(((ClasspathItem)obj).path);
	}
	
	public static ClasspathItem[] getClasspath(String storeName) {
		if(storeName == null) {
			// A null store name gives an empty classpath rather than an error.
			return new ClasspathItem[0];
		}
		String[] items = PluginUtilities.getPathList(VelteraEditorPlugin.getStringFromStore(storeName));
		ClasspathItem[] csitems = new ClasspathItem[items.length];
		for (int i = 0; i < csitems.length; i++) {
			String key = items[i];
			// first character is the item type, the rest is the path
			int type = Integer.parseInt(key.substring(0,1));
			boolean exists = true;
			// For "3/p/a.jar" the type is 3 (FILE) and the path is "/p/a.jar". A first character
			// that is not a digit makes parseInt throw.
			String path = key.substring(1);
			IResource resource = null;
			switch (type) {
				case EXT_FILE:
					File ext_file = new File(path);
					exists = ext_file.exists() && ext_file.isFile();
					break;
				case EXT_FOLDER:
					File ext_folder = new File(path);
					exists = ext_folder.exists() && ext_folder.isDirectory();
					break;
				case PROJECT:
					IResource p_res = ResourcesPlugin.getWorkspace().getRoot().getProject(path);
					exists = p_res != null && p_res.exists();
					resource = p_res;
					break;
				case FILE:
					IResource f_res = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
					exists = f_res != null && f_res.exists();
					resource = f_res;
					break;
				case FOLDER:
					IResource fold_res = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path(path));
					exists = fold_res != null && fold_res.exists();
					resource = fold_res;
					break;
				// An unknown type code keeps exists true and leaves no resource.
				default: break;
			}
			csitems[i] = new ClasspathItem(path, exists, type);
			// The resource is kept only for entries found to exist. External entries never have
			// one, so their resource stays null.
			if (exists)
				csitems[i].resource = resource;
		}
		return csitems;
	}
	
	public static void setClasspath(String storeName, ClasspathItem[] cp) {
		if(storeName == null)
			return;
		IPreferenceStore store = VelteraEditorPlugin.getDefault()
				.getPreferenceStore();
		StringBuilder sb = 
			new StringBuilder();
		// For FOLDER "/p/src" followed by EXT_FILE "/lib/x.jar" this builds "2/p/src;5/lib/x.jar",
		// with no trailing separator.
		for(int i = 0; i < cp.length; i++) {
			sb.append(cp[i].type);
			sb.append(cp[i].path);			
			if(i < cp.length - 1)
				sb.append(";");
		}
		store.setValue(storeName, sb.toString());
	}
}
