/*
 * Lets the user pick files or directories from a tree that is built lazily from a remote server.
 * The server is the tree input. Expanding a node asks its client to list that path, and each entry
 * is prefixed with its parent's path, so every node holds a full path. getName strips the trailing
 * markers, both for labels and for the paths that openDialog returns.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.server.RemoteServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class RemotePathsSelectionDialog extends ElementTreeSelectionDialog {

	/**
	 * Kept so that openDialog can append "/" to each chosen path when directories were listed.
	 */
	private final boolean isDir;
	
	public RemotePathsSelectionDialog(Shell parent, RemoteServer rs,
			final boolean isDir, final String[] filterExtensions,
			boolean allowMultiple, String title, String message) {
		super(parent, new ILabelProvider() {
				public void removeListener(ILabelProviderListener listener) {
				}
				public boolean isLabelProperty(Object element, String property) {
					return true;
				}
				public void dispose() {
				}
				public void addListener(ILabelProviderListener listener) {
				}
				// Labels show only the last path segment, with the trailing marker removed by
				// toFile.
				public String getText(Object element) {
					if (element instanceof String) {
						return toFile((String)element).getName();
					}
					return element.toString();
				}
				public Image getImage(Object element) {
					if (element instanceof String) {
						String name = (String)element;
						if (name.endsWith(">") || name.endsWith("/")) {
							return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif");
						} else {
							return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/file_obj.gif");
						}
					}
					return null;
				}
			}, 
					new ITreeContentProvider() {
				// Filled by getChildren so that getParent can answer for any node already listed;
				// a node that was never listed gives null.
				private Map parentMap = new HashMap();
				// Only entries ending in ">" can be expanded; an entry ending in "/" gets a folder
				// icon but no children.
				public boolean hasChildren(Object element) {
					if (element instanceof String && 
							((String)element).endsWith(">")) {
						return true;
					} 
					return false;
				}
				public Object getParent(Object element) {
					return parentMap.get(element);
				}
				public Object[] getElements(Object inputElement) {
					return getChildren(inputElement);
				}
				// The root input is the server, not a String, so pathname stays null and the top
				// level is listed.
				public Object[] getChildren(Object parentElement) {
					String pathname = null;
					if (parentElement instanceof String) {
						pathname = getName((String)parentElement);
					}
					String[] children = null;
					try {
						children =	rs.getClient().list(pathname, isDir,
											filterExtensions);
						// Top-level entries are kept as returned; deeper ones gain the stripped
						// parent path, so "src" + "/" + "a.txt" gives "src/a.txt".
						if (pathname != null) {
							for (int i = 0; i < children.length; i++) {
								children[i] = pathname + "/" + children[i];
							}
						}
					} catch (Exception e) {
						// A failed listing shows the node as empty instead of breaking the tree.
						e.printStackTrace();
						children = new String[0];
					}	
					for(String c : children) {
						parentMap.put(c, parentElement);
					}
					return children;
				}
			});
		this.isDir = isDir;
		setAllowMultiple(allowMultiple);
		setTitle(title);
		setMessage(message);
		// The server becomes the input, so the first getElements call lists with a null path.
		setInput(rs);
	}
	
	public String[] openDialog() {
		open();
		
		String[] toret;		
		Object[] res = getResult();
		if (res != null && res.length > 0) {
			toret = new String[res.length];
			for (int i = 0; i < res.length; i++) {
				toret[i] = getName(res[i].toString());
				if (isDir) {
					toret[i] += "/";
				}
			}
		} else {
			toret = new String[0];
		}
		
		return toret;
	}

	private static File toFile(String pathname) {
		return new File(getName(pathname));
	}
	/**
	 * A ">" suffix drops two characters, so "lib/>" becomes "lib"; a "/" suffix drops one, so
	 * "lib/" becomes "lib".
	 */
	private static String getName(String pathname) {
		if (pathname.endsWith(">")) {
			pathname = pathname.substring(0, pathname.length() - 2);
		} else if (pathname.endsWith("/")) {
			pathname = pathname.substring(0, pathname.length() - 1);
		}
		return pathname;
	}
	
}
