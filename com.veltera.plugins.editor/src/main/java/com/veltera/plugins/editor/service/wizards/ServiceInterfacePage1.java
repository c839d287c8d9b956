/*
 * Builds the first wizard page: a tree of open workspace projects that carry the velteRa nature,
 * and a check tree of the chosen project's source folder contents. In createControl, the incoming
 * workbench selection picks the first project and pre-checks any selected files. After that,
 * listeners keep the file tree, error message and completion state in step with clicks. Each
 * project change is published as a "project" property event, which is how the next page learns
 * which project to read.
 */
package com.veltera.plugins.editor.service.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.VelteraProjectAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * First wizard page. It lists the open projects with the velteRa nature and shows a check tree of
 * the chosen project's source folder. Listeners get a "project" event whenever the chosen project
 * changes.
 */
public class ServiceInterfacePage1 extends WizardPage {
	private Tree projectTree;
	private Tree fileTree;
	private Button selectAll;
	private Button deselectAll;
	private IStructuredSelection selection;
	private Vector<IPropertyChangeListener> listeners = new Vector<IPropertyChangeListener>();
	/**
	 * Null until a project comes from the selection or the tree; also compared against each
	 * selected file's project when pre-checking.
	 */
	private IProject selectedProject;

	private final static String SELECT_FILE = "Select a Source File";

	protected ServiceInterfacePage1(IStructuredSelection selection) {
		super("ServiceInterfacePage1");
		setTitle("Service Interface");
		setDescription("Select source files");
		
		this.selection = selection;
	}

	public void addPropertyChangeListener(IPropertyChangeListener pcl) {
		if (!listeners.contains(pcl)) {
			listeners.addElement(pcl);
		}
	}

	public void removePropertyChangeListener(IPropertyChangeListener pcl) {
		listeners.removeElement(pcl);
	}

	public void createControl(Composite parent) {

		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		comp.setLayout(grid);

		Group projectGroup = new Group(comp, SWT.NONE);
		projectGroup.setText("velteRa Projects");
		projectGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		projectGroup.setLayout(new GridLayout());

		projectTree = new Tree(projectGroup, SWT.BORDER);
		projectTree.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group fileGroup = new Group(comp, SWT.NONE);
		fileGroup.setText("Source files");
		fileGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout grid2 = new GridLayout();
		grid2.numColumns = 2;
		fileGroup.setLayout(grid2);

		fileTree = new Tree(fileGroup, SWT.BORDER | SWT.CHECK);
		GridData gdata = new GridData(GridData.FILL_BOTH);
		gdata.horizontalSpan = 2;
		fileTree.setLayoutData(gdata);

		// Only open projects whose nature lookup is non-null get an item, with the IProject kept
		// as item data so the tree listener can recover it.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				if (project.isOpen() && project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
					TreeItem item = new TreeItem(projectTree, SWT.NONE);
					item.setText(project.getName());
					item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif"));
					item.setData(project);
				}
			} catch (CoreException e) {}
		}

		// The first project, folder, adapter or file in the selection fixes selectedProject and
		// loads its tree. Later entries are ignored for choosing, but files of that same project
		// are still pre-checked.
		if (selection != null) {
			for (Object obj : selection.toList()) {
				if (obj instanceof IProject) {
					if (selectedProject == null) {
						selectedProject = selectProject((IProject)obj);
					}
				} else if (obj instanceof IFolder) {
					if (selectedProject == null) {
						selectedProject = selectProject(((IFolder)obj).getProject());
					}
				} else if (obj instanceof VelteraProjectAdapter) {
					if (selectedProject == null) {
						selectedProject = selectProject(((VelteraProjectAdapter)obj).getProject());
					}
				} else if (obj instanceof IFile) {
					IFile file = (IFile)obj;
					if (selectedProject == null) {
						selectedProject = selectProject(file.getProject());
					}
					if (file.getProject() == selectedProject) {
						// The tree's roots are the source folder's members, so the
						// project-relative path loses its first segment, e.g. src/lib/x.cbl
						// becomes lib/x.cbl.
						IPath p = file.getProjectRelativePath().removeFirstSegments(1);
						PluginUtilities.setTreeSelection(fileTree.getItems(), p, true);
					}
				}
			}
			// Fires once with a null old value, so listeners added before the control is built,
			// such as the wizard's, see the preselected project.
			if (selectedProject != null && !listeners.isEmpty()) {
				PropertyChangeEvent e = new PropertyChangeEvent(this, "project", null, selectedProject);
				for (IPropertyChangeListener pcl : listeners) {
					pcl.propertyChange(e);
				}
			}
		}

		// Added after the selection pass, so choosing the initial project does not run it. Each
		// click reloads the file tree, dropping all checks, then revalidates and announces the old
		// and new project.
		projectTree.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			TreeItem item = projectTree.getSelection()[0];
			IProject oldSelectedProject = selectedProject;
			selectedProject = (IProject)item.getData();
			loadFileTree(selectedProject);
			validatePage();

			if (!listeners.isEmpty()) {
				PropertyChangeEvent ev = new PropertyChangeEvent(this, "project", oldSelectedProject, selectedProject);
				for (IPropertyChangeListener pcl : listeners) {
					pcl.propertyChange(ev);
				}
			}
		}));

		fileTree.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			// Only checkbox toggles count. A check cascades to children and updates ancestors, and
			// any check completes the page at once; an uncheck re-runs validatePage.
			if (e.detail == SWT.CHECK) {
				TreeItem item = (TreeItem)e.item;
				boolean checked = item.getChecked();

				PluginUtilities.checkItems(item, checked);
				PluginUtilities.checkPath(item.getParentItem(), checked, false);
				if (checked) {
					setErrorMessage(null);
					setPageComplete(true);
				} else {
					validatePage();
				}
			}
		}));

		selectAll = new Button(fileGroup, SWT.PUSH);
		selectAll.setText(IsresourceBundle.getString("select_all_lbl"));
		selectAll.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			setSelected(true);
			// Select-all can still yield no files when the tree is empty or holds only folders, so
			// the list is re-read.
			if (getSelectedFiles().isEmpty()) {
				setErrorMessage(SELECT_FILE);
				setPageComplete(false);
			} else {
				setErrorMessage(null);
				setPageComplete(true);
			}
		}));

		deselectAll = new Button(fileGroup, SWT.PUSH);
		deselectAll.setText(IsresourceBundle.getString("deselect_all_lbl"));
		deselectAll.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			setSelected(false);
			setErrorMessage(SELECT_FILE);
			setPageComplete(false);
		}));

		validatePage();
		setControl(comp);
	}

	/**
	 * Only ever marks the page incomplete; clearing the error is left to the check and select-all
	 * handlers.
	 */
	private void validatePage() {
		if (!hasSelectedFiles()) {
			setErrorMessage(SELECT_FILE);
			setPageComplete(false);
		}
	}

	/**
	 * Selects and loads the item whose text equals the project name. The project is returned even
	 * when nothing matches, so the caller's field is set while the file tree stays unchanged.
	 */
	private IProject selectProject(IProject prj) {
		for (TreeItem item : projectTree.getItems()) {
			if (item.getText().equals(prj.getName())) {
				projectTree.select(item);
				loadFileTree(prj);
				break;
			}
		}
		return prj;
	}

	/**
	 * Clearing first keeps items from an earlier project out of the tree.
	 */
	private void loadFileTree(IProject prj) {
		fileTree.removeAll();
		try {
			loadFileTree(PluginUtilities.getSourceFolder(prj), null);
		} catch (CoreException e) {}
	}

	/**
	 * Depth-first walk creating one item per member with the resource as data; folders recurse
	 * under their own item.
	 */
	private void loadFileTree(IContainer container, TreeItem parent) {
		try {
			for (IResource res : container.members()) {
				TreeItem itm;
				if (parent != null) {
					itm = new TreeItem(parent, SWT.NONE);
				} else {
					itm = new TreeItem(fileTree, SWT.NONE);
				}
				itm.setText(res.getName());
				itm.setData(res);
				if (res instanceof IFolder) {
					itm.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
					loadFileTree((IFolder)res, itm);
				} else {
					itm.setImage(PluginUtilities.getFileTreeItemImage(res.getName()));
				}
			}
		} catch (CoreException e) {}
	}

	private void setSelected(boolean selected) {
		for (TreeItem item : fileTree.getItems()) {
			item.setChecked(selected);
			PluginUtilities.checkItems(item, selected);
		}
	}

	public List<IFile> getSelectedFiles() {
		List<IFile> files = new ArrayList<IFile>();
		getSelectedFiles(fileTree.getItems(), files);
		return files;
	}

	/**
	 * An unchecked item is skipped with its whole subtree; a checked non-file is descended into,
	 * so only IFile data is collected.
	 */
	private void getSelectedFiles(TreeItem[] items, List<IFile> files) {
		for (TreeItem item : items) {
			if (item.getChecked()) {
				IResource res = (IResource)item.getData();
				if (res instanceof IFile) {
					files.add((IFile)res);
				} else {
					getSelectedFiles(item.getItems(), files);
				}
			}
		}
	}

	/**
	 * Checks roots only, so a deeper check counts only if it left its root checked or grayed.
	 */
	private boolean hasSelectedFiles() {
		for (TreeItem item : fileTree.getItems()) {
			if (item.getChecked() || item.getGrayed()) {
				return true;
			}
		}
		return false;
	}

	public IProject getSelectedProject() {
		return selectedProject;
	}
}
