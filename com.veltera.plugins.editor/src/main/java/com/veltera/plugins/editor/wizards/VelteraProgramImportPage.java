/*
 * Builds an import page that copies or links chosen files into a folder of a project. In the
 * destination tree, only open projects for which isVelteraProject holds show their folders. The
 * extension list is read from the preference store when the page is built, and validateFileName
 * uses it to filter source files. The filter dialog replaces the list and stores it back in the
 * preference store. createFiles walks progNames and progFiles together into the chosen container.
 * The link checkbox sets createLinks, which chooses between a link and a copy.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.TypeFilteringDialog;

/**
 * Copies or links COBOL source files into a source folder of an open velteRa project, filtered by
 * an extension list kept in the preferences.
 */
public class VelteraProgramImportPage extends AbstractImportPage<IFile> {
	/**
	 * A dot is added in front of each entry before matching, so entries are kept without one. An
	 * empty list accepts every file name.
	 */
	private List extensions;
	private Button filterTypesBtn;
	private Button createLinksBtn;
	/**
	 * Follows the link checkbox. It starts false, so files are copied unless the box is ticked.
	 */
	private boolean createLinks;

	public VelteraProgramImportPage(String pageName, String title) {
		super(pageName, title);
		this.extensions = new ArrayList();
		// A comma-separated value such as "cbl,cpy" gives two entries. A value with no tokens
		// leaves the list empty.
		String s = getImportExtensions();
		StringTokenizer st = new StringTokenizer(s, ","); //$NON-NLS-1$
		while (st.hasMoreTokens()) {
			extensions.add(st.nextToken());
		}
	}

	@Override
	protected boolean hasAdvancedControls() {
		return true;
	}

	@Override
	protected String getLastImportDirectory() {
		return VelteraEditorPlugin.getDefault().getPreferenceStore()
				.getString("veltera.sourceImportDirectory");
	}

	@Override
	protected void setLastImportDirectory(String dir) {
		VelteraEditorPlugin.getDefault().getPreferenceStore()
				.setValue("veltera.sourceImportDirectory", dir);
	}

	protected String getImportExtensions() {
		return VelteraEditorPlugin.getDefault().getPreferenceStore()
				.getString("veltera.sourceImportExtensions");
	}

	protected void setImportExtensions(String s) {
		VelteraEditorPlugin.getDefault().getPreferenceStore()
				.setValue("veltera.sourceImportExtensions", s);
	}

	@Override
	protected boolean validateSelection() {
		// The page fails here only while progNames is null, and then it shows the no-selection
		// message.
		if ((progNames == null)) {
			setPageInvalid(IsresourceBundle
					.getString("no_program_selected_msg"));
			return false;
		}
		return true;
	}

	// ===========================================================================
	// F i l e - T r e e
	// ===========================================================================
	@Override
	protected void createFiles(IProgressMonitor monitor) {
		try {
			IFile f;
			boolean createdFiles = false;
			try {
				// The destination is refreshed first so the workspace matches the disk, and the
				// exists check below sees files created outside the workspace.
				IContainer destination = (IContainer) getParentResource();
				destination.refreshLocal(IResource.DEPTH_INFINITE, null); // Update the directory
				if (monitor != null)
					monitor.beginTask("Import programs", progNames.length);
				// progNames[i] names the target and progFiles[i] is its source, so the two arrays
				// are read with the same index.
				for (int i = 0; i < progFiles.length; i++) {
					if (monitor != null) {
						if (monitor.isCanceled())
							throw new OperationCanceledException();
					}
					String progName = progNames[i];
					f = destination.getFile(new Path(progName));
					if (monitor != null) {
						monitor.subTask("Import program '" + f.getName()
								+ "'...");
					}
					// When importProgramInfo returns false, nothing is written and the target's
					// persistent properties are removed.
					if (importProgramInfo(f, progFiles[i])) {
						// An existing target is deleted with force first, so the new link or copy
						// takes its place.
						if (exists(f))
							f.delete(true, null);
						if (createLinks) {
							if (PluginUtilities.createLinkFile(f, 
									progFiles[i].toURI()))
								createdFiles = true;
						} else {
							InputStream is = new FileInputStream(progFiles[i]);
							if (PluginUtilities.createFile(f, is, true))
								createdFiles = true;
							is.close();
						}
					} else {
						PluginUtilities.removePersistentProperties(f);
					}
					if (monitor != null)
						monitor.worked(1);
				}
				// Project options are saved once, and only if at least one file was created. The
				// same is done after a CoreException, so files created before the error are still
				// recorded.
				if (createdFiles)
					PluginUtilities.saveProjectOptions(getParentResource()
							.getProject());
			} catch (CoreException e) {
				// syncExec opens the dialog on the UI thread, since this method may run on another
				// thread.
				Display.getDefault().syncExec(() -> ErrorDialog.openError(getShell(),
						"Import programs", null, e.getStatus()));
				if (createdFiles)
					PluginUtilities.saveProjectOptions(getParentResource()
							.getProject());
			} finally {
				if (monitor != null)
					monitor.done();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean validateFileName(String fileName) {
		// Matching ignores case. With extensions [CBL], "Main.cbl" passes, because both sides are
		// lower-cased and checked with endsWith(".cbl").
		if (extensions.isEmpty())
			return true;
		String fn = fileName.toLowerCase();
		for (Object ext : extensions) {
			if (fn.endsWith("." + ext.toString().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Image getFileTreeItemImage() {
		return VelteraEditorPlugin.getDefault().getImageProvider()
				.getImage("/source.gif");
	}

	@Override
	protected IFile getFile(Object element) {
		if (element instanceof IFile) {
			return (IFile) element;
		}
		return null;
	}

	@Override
	protected IContainer getContainer(Object element) {
		// Finds the project from a resource or an adaptable. The element itself is returned when
		// it is a container inside a source folder, otherwise the project's source folder. Null is
		// returned when no project is found or the lookup fails.
		IProject project = null;
		if (element instanceof IResource)
			project = ((IResource) element).getProject();
		else if (element instanceof IAdaptable) {
			project = ((IAdaptable) element)
					.getAdapter(IProject.class);
		}
		if (project != null) {
			if (element instanceof IContainer && PluginUtilities.isInSourceFolder((IContainer)element)) {
				return (IContainer)element;
			} else {
				try {
					return PluginUtilities.getSourceFolder(project);
				} catch (CoreException e) {
					return null;
				}
			}
		} else
			return null;
	}

	@Override
	protected boolean importProgramInfo0(IFile pgmFile, File file)
			throws Exception {
		// Accepts every file without extra checks.
		return true;
	}

	@Override
	protected void loadDestinationTree(Tree tree) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject[] projects = workspace.getRoot().getProjects();
		if (projects == null)
			return;
		for (int i = 0; i < projects.length; i++) {
			if (projects[i].isOpen()) {
				if (isVelteraProject(projects[i])) {
					// setExistsProjects(true) records that at least one matching project was
					// found.
					setExistsProjects(true);
					TreeItem item = new TreeItem(tree, SWT.NONE);
					IContainer source = null;
					try {
						source = PluginUtilities.getSourceFolder(projects[i]);
					} catch (CoreException e) {
					}
					if (source != null) { 
						// When the source folder is not the project itself, the item shows
						// "project/folder" and holds the folder. Otherwise it shows the project
						// name and holds the project.
						if (source != projects[i]) {
							item.setText(projects[i].getName()+"/"+source.getName());
							item.setImage(VelteraEditorPlugin.getDefault().getImageProvider()
									.getImage("/sourcefolder.gif"));
							item.setData(source);
						}
						else {
							item.setText(projects[i].getName());
							item.setImage(VelteraEditorPlugin.getDefault().getImageProvider()
									.getImage("/prj.gif"));
							item.setData(projects[i]);
						}
						// Subfolders are added beneath the item. A lookup or traversal error is
						// ignored and leaves the tree partly filled.
						try {
							visit(source, item);
						} catch (CoreException e) {
						}
					}
					else {						
						// Without a source folder the item still appears and holds the project,
						// but it has no icon and no children.
						item.setText(projects[i].getName());	
						item.setData(projects[i]);
					}
				}
			}
		}
	}
	
	@Override
	protected void createAdvancedControls(Composite parent) {
		parent.setLayout(new GridLayout());
		createLinksBtn = new Button(parent, SWT.CHECK);
		createLinksBtn.setText(IsresourceBundle.getString("create_links_lbl"));
		createLinksBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			createLinks = createLinksBtn.getSelection();
		}));
	}
	
	/**
	 * Adds one child item per folder, at every depth, holding that folder as its data. Files are
	 * skipped, so only folders can be chosen as destinations.
	 */
	private void visit(IContainer source, TreeItem item) throws CoreException {
		IResource[] res = source.members();
		for (IResource resource : res) {
			if (resource instanceof IFolder) {
				TreeItem next = new TreeItem(item, SWT.NONE);
				next.setText(resource.getName());
				next.setImage(VelteraEditorPlugin.getDefault().getImageProvider()
						.getImage("/sourcefolder.gif"));
				next.setData(resource);
				visit((IContainer)resource, next);
			}
		}
	}

	@Override
	protected String getFileTreeItemText(String name) {
		return name;
	}

	@Override
	protected Composite createButtonPanel(Composite parent) {
		Composite panel = super.createButtonPanel(parent);
		((GridLayout)panel.getLayout()).numColumns = 3;
		filterTypesBtn = new Button(panel, SWT.PUSH);
		filterTypesBtn.setText("Filter Types...");
		filterTypesBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			// The directory is read before the dialog opens, so the file tree can be reloaded with
			// the new filter afterwards.
			File selectedDir = getSelectedDirectory();
			TypeFilteringDialog Tfilter = new TypeFilteringDialog(getShell(), extensions);
			Tfilter.open();
			Object[] result = Tfilter.getResult();
			// A null result leaves everything as it was. Otherwise the list and the preference are
			// rebuilt, so a result of [cbl, cpy] is stored as "cbl,cpy".
			if (result != null) {
				extensions.clear();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < result.length; i++) {
					extensions.add(result[i]);
					if (i > 0)
						sb.append(",");
					sb.append(result[i]);
				}
				setImportExtensions(sb.toString());
				if (selectedDir != null)
					loadFileTree(selectedDir);
			}
		}));
		return panel;
	}
}
