/*
 * Builds a reusable SWT panel for editing an ordered list of ClasspathItem entries: workspace
 * jars, external jars, workspace projects or folders, and external folders. createContents must
 * run before setClasspath, because createContents creates the TableViewer that setClasspath fills.
 * The viewer shows the shared vector through a content provider that answers only for that exact
 * vector. Each add button opens a chooser, skips entries already in the vector and refreshes the
 * table, while the remove buttons recompute a warning about missing entries. Warnings are kept in
 * fields for getMessage and are also passed to the DialogPage when one was given.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.ClasspathItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class ClasspathPanel  {

	private TableViewer cpViewer;
	/**
	 * Backing list for both the table and getClasspath. The viewer's input is this same instance,
	 * so entries are added or removed here and then shown with refresh().
	 */
	private Vector<ClasspathItem> classpath= new Vector<>();
	private DialogPage dialogPage;
	/**
	 * Last warning text and its IMessageProvider type, kept so that callers without a DialogPage
	 * can still read them.
	 */
	private String message;
	private int messageType;
	
	/**
	 * Without a DialogPage, messages are only stored in the fields and are read through getMessage
	 * and getMessageType.
	 */
	public ClasspathPanel() {
		
	}
	
	public ClasspathPanel(DialogPage dialogPage) {
		this.dialogPage = dialogPage;
	}
	
	/**
	 * Lays out a two-column grid: a title spanning both columns, the table on the left filling
	 * spare space, and a vertical column of buttons on the right. Returns the outer composite.
	 * cpViewer is assigned here, so this must be called before setClasspath.
	 */
	public Control createContents(final Composite parent, String title) {
		Composite cp= new Composite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		cp.setLayout(layout);
			
		Label label= new Label(cp, SWT.NONE);
		label.setText(title);
		GridData gd= new GridData();
		gd.horizontalSpan=2;
		label.setLayoutData(gd);
		
		cpViewer= new TableViewer(cp, SWT.MULTI | SWT.BORDER);
		GridData data= new GridData(GridData.FILL_BOTH);
		data.widthHint= 600;
		data.heightHint= 200;
		cpViewer.getControl().setLayoutData(data);
		cpViewer.setLabelProvider(new MyTableLabelProvider());
		cpViewer.setContentProvider(new MyTableContentProvider());
		
		
		Composite buttons= new Composite(cp, SWT.NONE);
		GridData data1= new GridData();
		data1.verticalAlignment=SWT.TOP;
		buttons.setLayoutData(data1);
		
		RowLayout rl=new RowLayout();
		rl.fill=true;
		rl.type=SWT.VERTICAL;
		buttons.setLayout(rl);
	
		final Button addProjButton= new Button(buttons, SWT.PUSH);
		addProjButton.setText(IsresourceBundle.getString("add_jars_lbl"));
		addProjButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				// With the jar flag true, the tree shows projects, folders and .jar/.zip files,
				// rooted at the workspace.
				ElementTreeSelectionDialog etsd = new ElementTreeSelectionDialog(parent.getShell(),
						new TreeLabelProvider(), new TreeContentProvider(true));
				etsd.setInput(ResourcesPlugin.getWorkspace().getRoot());
				etsd.setTitle(IsresourceBundle.getString("select_jar_title"));
				etsd.setMessage(IsresourceBundle.getString("choose_jar_lbl"));
				// Keeps OK disabled unless at least one item is chosen and every chosen item is a
				// file, which the IFile cast below depends on.
				etsd.setValidator(selection -> { 
					if (selection.length == 0) {
						return new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", ""); //$NON-NLS-1$
					}
					for (int i = 0; i < selection.length; i++) {
						if (!(selection[i] instanceof IFile)) {
							return new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", ""); //$NON-NLS-1$
						}
					}
					return new Status(IStatus.OK, "com.veltera.plugins.editor.VelteraEditor", ""); //$NON-NLS-1$
				});
				etsd.setHelpAvailable(false);
				etsd.open();
				Object[] selection = etsd.getResult();
				// getResult is null when the dialog is cancelled.
				if (selection != null && selection.length > 0) {
					ClasspathItem cp1;
					// getFullPath starts with '/', so substring(1) drops it: '/proj/lib/a.jar'
					// becomes 'proj/lib/a.jar'. Entries already present, as judged by
					// ClasspathItem.equals, are skipped.
					for (int i = 0; i < selection.length; i++) {
						// type 3: jar inside the workspace
						cp1 = new ClasspathItem(((IFile)selection[i]).getFullPath().toString().substring(1), true, ClasspathItem.FILE); 
						if (!classpath.contains(cp1)) {
							classpath.add(cp1);
						}
					}
					cpViewer.refresh();
				}
		}));
		
		final Button addExtJarsButton = new Button(buttons, SWT.PUSH);
		addExtJarsButton.setText(IsresourceBundle.getString("add_ext_jars_lbl"));
		addExtJarsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				// SWT.MULTI lets several archives be picked at once; open returns null on cancel.
				FileDialog fd = new FileDialog(parent.getShell(), SWT.OPEN | SWT.MULTI);
				fd.setFilterExtensions(new String[] { "*.jar", "*.zip" }); //$NON-NLS-1$ //$NON-NLS-2$
				fd.setText(IsresourceBundle.getString("select_jar_title"));
				String res = fd.open();
				if(res != null) {
					ClasspathItem cp1;
					String[] jars = fd.getFileNames();
					// getFileNames gives bare names relative to getFilterPath, so each full path
					// is rebuilt: filter path '/opt/libs' and name 'a.jar' give '/opt/libs/a.jar'.
					for(String jar : jars) {
						// type 5: external jar
						cp1= new ClasspathItem(fd.getFilterPath() + File.separator + jar, true, ClasspathItem.EXT_FILE); 
						if (!classpath.contains(cp1)) {
							classpath.add(cp1);
							cpViewer.refresh();
						}
					}
				}				
		}));
		
		final Button addFolderButton= new Button(buttons, SWT.PUSH);
		addFolderButton.setText(IsresourceBundle.getString("add_class_fld_lbl"));
		addFolderButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				// With the jar flag false the tree lists only projects and folders, so every
				// result is an IContainer.
				ElementTreeSelectionDialog etsd = new ElementTreeSelectionDialog(parent.getShell(),
						new TreeLabelProvider(), new TreeContentProvider(false));
				etsd.setInput(ResourcesPlugin.getWorkspace().getRoot());
				etsd.setTitle(IsresourceBundle.getString("select_fld_title"));
				etsd.setMessage(IsresourceBundle.getString("choose_fld_lbl"));
				// Any non-empty selection is accepted, since only containers can be picked.
				etsd.setValidator(selection -> { 
					if (selection.length == 0) {
						return new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", ""); //$NON-NLS-1$
					}
					return new Status(IStatus.OK, "com.veltera.plugins.editor.VelteraEditor", ""); //$NON-NLS-1$
				});
				etsd.setHelpAvailable(false);
				etsd.open();
				Object[] selection = etsd.getResult();
				if (selection != null && selection.length > 0) {
					ClasspathItem cp1;
					int type;
					String path;
					for (int i = 0; i < selection.length; i++) {
						// type 1: project, type 2: folder inside the workspace
						type = selection[i] instanceof IProject ? ClasspathItem.PROJECT : ClasspathItem.FOLDER;
						// The leading '/' of the workspace path is removed the same way as for
						// jars: '/proj/bin' becomes 'proj/bin'.
						path = ((IContainer)selection[i]).getFullPath().toString().substring(1);
						cp1 = new ClasspathItem(path, true, type); 
						if (!classpath.contains(cp1)) {
							classpath.add(cp1);
						}
					}
					cpViewer.refresh();
				}
		}));
		
		final Button addExtFolderButton= new Button(buttons, SWT.PUSH);
		addExtFolderButton.setText(IsresourceBundle.getString("add_ext_class_fld_lbl"));
		addExtFolderButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				DirectoryDialog dd = new DirectoryDialog(parent.getShell());
				dd.setText(IsresourceBundle.getString("select_fld_title"));
				dd.setMessage(IsresourceBundle.getString("choose_fld_lbl"));
				
				// DirectoryDialog returns the chosen absolute path, or null if cancelled; the path
				// is stored as is.
				String res = dd.open();
				if(res != null) {
					// type 4: external folder
					ClasspathItem cp1 = new ClasspathItem(res, true, ClasspathItem.EXT_FOLDER); 
					if (!classpath.contains(cp1)) {
						classpath.add(cp1);
						cpViewer.refresh();
					}
				}				
		}));
		
		final Button removeButton= new Button(buttons, SWT.PUSH);
		removeButton.setText(IsresourceBundle.getString("remove_lbl"));
		removeButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				// removeElement drops the first entry equal to each selected item.
				IStructuredSelection sel = (IStructuredSelection)cpViewer.getSelection();
				Object[] sels= sel.toArray();
				for (int i = 0; i < sels.length; i++) {
					classpath.removeElement(sels[i]);
				}
				cpViewer.refresh();
				String message=null;
				// After removal the warning is rebuilt from scratch. The first entry whose exists
				// flag is false is named; if there is none, the message is cleared. So removing
				// the last missing entry also removes the warning.
				for (int i = 0; i < classpath.size(); i++) {
					ClasspathItem citem = classpath.elementAt(i);
					if(message == null && !citem.exists) {
						message = "'" + citem.path + "' " + IsresourceBundle.getString("not_exist_msg"); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
				}
				if(message != null) {
					setMessage(message, IMessageProvider.WARNING);
				} else {
					setMessage(null, IMessageProvider.NONE);
				}
		}));
			
		final Button removeAllButton= new Button(buttons, SWT.PUSH);
		removeAllButton.setText(IsresourceBundle.getString("remove_all_lbl"));
		removeAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				// Clearing everything leaves no missing entries, so the warning is reset without a
				// scan.
				classpath.clear();
				cpViewer.refresh();
				setMessage(null, IMessageProvider.NONE);
		}));
		
		return cp;
	}
	
	/**
	 * Appends the given entries to whatever the vector already holds rather than replacing them,
	 * then makes the vector the viewer input. Only the first missing entry is named in the
	 * warning. When none is missing, any earlier message is left unchanged.
	 */
	public void setClasspath(ClasspathItem[] classpath) {
		String message=null;
		for (int i = 0; i < classpath.length; i++) {
			this.classpath.add(classpath[i]);
			if(message == null && !classpath[i].exists) {
				message = "'" +classpath[i].path + "' " + IsresourceBundle.getString("not_exist_msg"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		cpViewer.setInput(this.classpath);
		if(message != null) {
			setMessage(message, IMessageProvider.WARNING);
		}
	}

	/**
	 * Returns a new array in table order; later changes to the vector do not change the array's
	 * length or order.
	 */
	public ClasspathItem[] getClasspath() {
		return classpath.toArray(new ClasspathItem[classpath.size()]);
	}
	
	/**
	 * Stores the message for the getters and also pushes it to the dialog page when one was
	 * supplied; null with NONE clears it.
	 */
	private void setMessage(String message, int messageType) {
		this.message = message;
		this.messageType = messageType;
		if(dialogPage != null) {
			dialogPage.setMessage(this.message, this.messageType);
		}
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public int getMessageType() {
		return this.messageType;
	}

	/**
	 * Each row shows the entry path as text and an icon chosen by entry type.
	 */
	private static class MyTableLabelProvider implements ITableLabelProvider {

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		/**
		 * FILE and EXT_FILE share the jar icon, and both folder kinds share the folder icon. The
		 * image provider receives the overlay list only when the entry's exists flag is false.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			String imageDescriptor = null;
			if(element instanceof ClasspathItem) {
				ClasspathItem cpitem = (ClasspathItem)element;
				switch (cpitem.type) {
				case ClasspathItem.FILE:
				case ClasspathItem.EXT_FILE:
					imageDescriptor= "/jar.gif"; //$NON-NLS-1$
					break;
				case ClasspathItem.FOLDER:
				case ClasspathItem.EXT_FOLDER:
					imageDescriptor= "/folder.gif"; //$NON-NLS-1$
					break;
				case ClasspathItem.PROJECT:
					imageDescriptor= "/gen_project.gif"; //$NON-NLS-1$
					break;
				default:
					break;
				}
				// missing entries get an error overlay in the bottom right corner
				return cpitem.exists ? VelteraEditorPlugin.getDefault().getImageProvider().getImage(imageDescriptor) :
									   VelteraEditorPlugin.getDefault().getImageProvider().getImage(imageDescriptor, new String[] {"/error_overlay.gif"}, new int[] {3}); //$NON-NLS-1$
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if(element instanceof ClasspathItem) {
				return ((ClasspathItem)element).path;
			}
			return null;
		}
		
	}
	
	/**
	 * Non-static so that it can compare the viewer input against this panel's vector.
	 */
	private class MyTableContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Answers only when the input is this panel's own vector by identity; any other input
		 * yields null.
		 */
		public Object[] getElements(Object inputElement) {
			return inputElement == classpath ? classpath.toArray() : null;
		}
		
	}
	
	/**
	 * Labels workspace resources by name in the chooser trees. Icons follow the resource kind, and
	 * every IFile gets the jar icon, since only archives are listed.
	 */
	public static class TreeLabelProvider implements ILabelProvider {

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getImage(Object element) {
			String imageDescriptor;
			if (element instanceof IProject)
				imageDescriptor = "/gen_project.gif"; //$NON-NLS-1$
			else if (element instanceof IFolder)
				imageDescriptor = "/folder.gif"; //$NON-NLS-1$
			else if (element instanceof IFile)
				imageDescriptor = "/jar.gif"; //$NON-NLS-1$
			else
				return null;
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage(imageDescriptor);
		}

		public String getText(Object element) {
			return element instanceof IResource ? ((IResource)element).getName() : null;
		}
		
	}
	
	/**
	 * Feeds the workspace trees used by the add dialogs; the jar flag decides whether archive
	 * files appear alongside folders.
	 */
	public static class TreeContentProvider implements ITreeContentProvider {

		boolean jar;
		public TreeContentProvider(boolean jar) {
			this.jar = jar;
		}
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/**
		 * The workspace root yields its projects. A project or folder yields its subfolders and,
		 * when jar is true, files whose names end in .jar or .zip; the check is case-sensitive, so
		 * 'A.JAR' is hidden. If members() throws, the children gathered so far are returned. Any
		 * other element has no children.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IWorkspaceRoot) {
				return ((IWorkspaceRoot)parentElement).getProjects();
			} else if (parentElement instanceof IContainer) {
				ArrayList<Object> childs = new ArrayList<>();
				try {						
					IResource[] members= ((IContainer)parentElement).members();
					for (int i= 0; i < members.length; i++) {
						if (members[i] instanceof IFolder) {
							childs.add(members[i]);
						} else if (jar && members[i] instanceof IFile) {
							IFile file=(IFile)members[i];
							if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) { //$NON-NLS-1$ //$NON-NLS-2$
								childs.add(file);
							}
						}				
					}
				} catch (CoreException e) {
				}
				return childs.toArray();
			}
			return new Object[0];
		}

		public Object getParent(Object element) {
			return element instanceof IResource ? ((IResource)element).getParent() : null;
		}

		/**
		 * Computed by listing the members, so each node checked for an expander triggers a
		 * members() call. A folder holding only non-archive files shows no expander.
		 */
		public boolean hasChildren(Object element) {			
			return getChildren(element).length > 0;
		}
		
	}
	
}
