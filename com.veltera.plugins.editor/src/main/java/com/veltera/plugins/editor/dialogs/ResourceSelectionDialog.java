/*
 * A tree dialog lets the user pick Eclipse workspace resources or java.io.File entries, starting
 * from an IContainer or File passed to the constructor. A label provider gives each element its
 * name and icon. A content provider lists and caches each element's children: in container mode it
 * hides files, and otherwise it shows folders and filters files by extension. When the mode is not
 * ANY_SELECTION, a validator runs accept on the selection and returns one of two fixed status
 * objects.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class ResourceSelectionDialog extends ElementTreeSelectionDialog {

	/**
	 * Selection modes passed to the constructor; each mode decides both which children the content
	 * provider lists and which selections accept allows.
	 */
	public static final int ANY_SELECTION = 0;
	public static final int FILE_SELECTION = 1;
	public static final int CONTAINER_SELECTION = 2;

	/**
	 * The validator returns one of these two instances, chosen by the result of accept.
	 */
	public final IStatus STATUS_OK = new Status(IStatus.OK, "com.veltera.plugins.editor.VelteraEditor", "");
	public final IStatus STATUS_ERROR = new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", "");

	private static class MyLabelProvider implements ILabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		private Image getImage(String imageName) {
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage(imageName);
		}

		/**
		 * Workspace resources and java.io.File elements get matching icons; a File is checked on
		 * disk for being a directory, and any other element gets no image.
		 */
		@Override
		public Image getImage(Object element) {
			if (element instanceof IProject) {
				return getImage("/prj.gif");
			} else if (element instanceof IFolder) {
				return getImage("/folder.gif");
			} else if (element instanceof IFile) {
				return getImage("/file_obj.gif");
			} else if (element instanceof File) {
				if (((File) element).isDirectory()) {
					return getImage("/folder.gif");
				} else {
					return getImage("/file_obj.gif");
				}
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof IResource) {
				return ((IResource) element).getName();
			} else if (element instanceof File) {
				return ((File) element).getName();
			}
			return null;
		}
	}

	/**
	 * The dialog's own copy of the mode, read by accept; the content provider keeps a separate
	 * copy.
	 */
	private int selectionType;

	private static class MyContentProvider implements ITreeContentProvider {

		int selectionType;
		String[] filterExtensions;
		/**
		 * Each parent's children are computed once and reused, so later changes on disk or in the
		 * workspace stay hidden while this provider lives.
		 */
		Map<Object, Object[]> cache = new HashMap<>();

		public MyContentProvider(int selectionType, String[] filterExtensions) {
			this.selectionType = selectionType;
			this.filterExtensions = filterExtensions;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			// A cached array is returned as is; only on a miss is the list built by parent type
			// and then stored.
			Object[] children = cache.get(parentElement);
			if (children == null) {
				List list = new ArrayList();
				// From the workspace root only open projects are listed.
				if (parentElement instanceof IWorkspaceRoot) {
					for (IProject project : ((IWorkspaceRoot) parentElement).getProjects()) {
						if (project.isOpen()) {
							list.add(project);
						}
					}
				} else if (parentElement instanceof IContainer) {
					try {
						for (IResource res : ((IContainer) parentElement).members()) {
							// In container mode files are dropped. Otherwise folders are always
							// kept, and a file is kept if its name ends in a dot plus one of the
							// extensions, e.g. "xml" matches "a.xml" but not "axml". A null or
							// empty filter keeps every file.
							if (selectionType == CONTAINER_SELECTION) {
								if (!(res instanceof IFile)) {
									list.add(res);
								}
							} else {
								if (res instanceof IFile) {
									if (filterExtensions != null && filterExtensions.length > 0) {
										IFile file = (IFile) res;
										boolean match = false;
										for (String filterExtension : filterExtensions) {
											if (file.getName().endsWith("." + filterExtension)) {
												match = true;
												break;
											}
										}
										if (match) {
											list.add(res);
										}
									} else {
										list.add(res);
									}
								} else {
									list.add(res);
								}
							}
						}
					} catch (CoreException e) {
						// If members fails, the children gathered so far are still stored and
						// cached as the full result.
						e.printStackTrace();
					}
				} else if (parentElement instanceof File) {
					File file = (File) parentElement;
					// A plain file, or a directory whose listFiles returns null, has no children.
					File[] files = file.isDirectory() ? file.listFiles() : null;
					if (files != null) {
						for (File f : files) {
							if (selectionType != CONTAINER_SELECTION || f.isDirectory()) {
								list.add(f);
							}
						}
					}
				}
				children = list.toArray();
				cache.put(parentElement, children);
			}
			return children;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof IResource) {
				return ((IResource) element).getParent();
			} else if (element instanceof File) {
				return ((File) element).getParentFile();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// This builds and caches the full filtered child list, so a folder whose files are all
			// filtered out returns false and is shown as a leaf.
			return getChildren(element).length > 0;
		}
	}

	public ResourceSelectionDialog(Shell parentShell, Object input, int selectionType, boolean allowMultipleSelection,
			String title, String message) {
		this(parentShell, input, selectionType, allowMultipleSelection, null, title, message);
	}

	public ResourceSelectionDialog(Shell parentShell, Object input, int selectionType, boolean allowMultipleSelection,
			String[] filterExtensions, String title, String message) {
		super(parentShell, new MyLabelProvider(), new MyContentProvider(selectionType, filterExtensions));
		this.selectionType = selectionType;
		// Any input other than an IContainer or File throws IllegalArgumentException, with the
		// input's string form as the message.
		if (input instanceof IContainer || input instanceof File) {
			setAllowMultiple(allowMultipleSelection);
			setInput(input);
		} else {
			throw new IllegalArgumentException(input + "");
		}
		// ANY_SELECTION installs no validator, so every selection passes.
		if (selectionType != ANY_SELECTION) {
			setValidator(new MySelectionValidator());
		}
		setHelpAvailable(false);
		if (title != null) {
			setTitle(title);
		}
		if (message != null) {
			setMessage(message);
		}
	}

	protected boolean accept(Object[] objs) {
		// A selection passes only if every element fits the mode: no files in container mode, and
		// only files in file mode, where projects and folders count as containers. Elements that
		// are neither IResource nor File are never rejected, and an empty array passes.
		for (Object obj : objs) {
			if (obj instanceof IResource) {
				if ((selectionType == CONTAINER_SELECTION && obj instanceof IFile)
						|| (selectionType == FILE_SELECTION && !(obj instanceof IFile))) {
					return false;
				}
			} else if (obj instanceof File) {
				if ((selectionType == CONTAINER_SELECTION && !((File) obj).isDirectory())
						|| (selectionType == FILE_SELECTION && ((File) obj).isDirectory())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Routes validation through the protected accept method, so a subclass that overrides accept
	 * changes which selections the validator reports as OK.
	 */
	private class MySelectionValidator implements ISelectionStatusValidator {
		@Override
		public IStatus validate(Object[] selection) {
			return accept(selection) ? STATUS_OK : STATUS_ERROR;
		}
	}

}
