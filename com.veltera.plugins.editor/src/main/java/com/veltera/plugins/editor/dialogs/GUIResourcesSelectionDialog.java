/*
 * Shows a single-selection tree of a workspace folder, its subfolders and the files whose
 * extension the validator accepts, and lets the user copy a file from disk into that folder.
 * loadTree builds the tree recursively and stores each resource as its item's data. The tree
 * listener turns a file selection into a path held in selectedFile. The import button reads the
 * same selection to pick a target folder. okPressed refuses to close while selectedFile is null,
 * and openDialog returns that path only when the dialog ends with OK.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class GUIResourcesSelectionDialog extends Dialog {
	private Tree resTree;
	private Button importBtn;
	private IFolder resourceFolder;
	private String selectedFile ;
	private final String typeName;
	private final String[] filterExtensions;
	private final FileExtensionValidator feValidator;

	public GUIResourcesSelectionDialog(Shell shell, IFolder resourceFolder,String typeName,String[] filterExtensions,FileExtensionValidator feValidator) {
		super(shell);
		this.resourceFolder = resourceFolder;
		this.typeName = typeName;
		this.filterExtensions = filterExtensions;
		this.feValidator = feValidator;
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select " + typeName);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		composite.setLayout(gl);
		
		resTree = new Tree(composite,SWT.BORDER | SWT.SINGLE | SWT.VIRTUAL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 400;
		gd.heightHint = 500;
		resTree.setLayoutData(gd);
		loadTree(resourceFolder,null);
		resTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// The tree is SWT.SINGLE, so index 0 is the only selected item. Its data is the
			// IResource set by loadTree or by an import. Picking a folder clears selectedFile so
			// OK is refused.
			IResource res = (IResource)resTree.getSelection()[0].getData();
			if (res instanceof IFolder)
				selectedFile = null;
			else {
				// Drops the first segment of the project-relative path, so "res/icons/a.png"
				// becomes "icons/a.png".
				selectedFile = ((IFile)res).getProjectRelativePath().removeFirstSegments(1).toString();
			}
		}));
		
		importBtn = new Button(composite, SWT.PUSH);
		importBtn.setText("Add " + typeName);
		importBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// With nothing selected, the file goes into the root folder. A selected file redirects
			// to its parent folder, and si moves up to the parent item so the new item lands
			// beside the file.
			IFolder selectedFolder = resourceFolder;
			TreeItem si = null;
			if (resTree.getSelectionCount() > 0) {
				si = resTree.getSelection()[0];
				IResource selData = (IResource)si.getData();
				if (selData instanceof IFolder)
					selectedFolder = (IFolder)selData;
				else {
					selectedFolder = (IFolder)((IFile)selData).getParent();
					si = si.getParentItem();
				}
			}
			FileDialog fd = new FileDialog(getShell(),SWT.OPEN);
			fd.setFilterExtensions(filterExtensions);
			String fileName = fd.open();
			if (fileName != null && fileName.length() > 0) {
				FileInputStream in = null;
				try {
					File file = new File(fileName);
					// The workspace file keeps the disk file's name.
					IFile ifile = selectedFolder.getFile(file.getName());
					in = new FileInputStream(file);
					// Any exception from opening the stream or creating the file goes to the error
					// box below, and no tree item is added.
					PluginUtilities.createFile(ifile,in, false);
				  // The new item is appended after existing children, so it sits outside the
				  // folder-then-name order that loadTree produces.
				  TreeItem resItem = si != null ? new TreeItem(si,SWT.NONE) : new TreeItem(resTree,SWT.NONE);
				  resItem.setText(ifile.getName());
				  resItem.setData(ifile);
				  resItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/img.png"));
				} catch (Exception ex) {
					MessageBox mb = new MessageBox(getShell(),SWT.OK | SWT.ICON_ERROR);
					mb.setText(getShell().getText());
					mb.setMessage("Cannot add " + typeName + ": " + ex.getMessage());
					mb.open();
				} finally {
					if (in != null) {
						try {
							// A failure while closing is ignored, since the copy has already
							// finished or failed.
							in.close();
						} catch (IOException ex2) {}
					}
				}
			}
		}));
		GridData bgd = new GridData();
		bgd.verticalAlignment = SWT.TOP;
		importBtn.setLayoutData(bgd);
		return composite;
	}
	
	private void loadTree(IFolder folder,TreeItem parentItem) {
		// The root folder gets a top-level item, and each nested folder becomes a child of its
		// parent's item.
		TreeItem resItem = parentItem != null ? new TreeItem(parentItem,SWT.NONE) : new TreeItem(resTree,SWT.NONE);
		resItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
		resItem.setText(folder.getName());
		resItem.setData(folder);
		IResource[] resources = null ;
		try {
			resources = folder.members();
		} catch (CoreException e) {
			resources = new IResource[0];
		}
		// folders before files, then by name ignoring case
		Arrays.sort(resources, (o1, o2) -> { 
			// IResource.FOLDER (2) minus IResource.FILE (1) gives 1, and the negated result of -1
			// places the folder first.
			int cmp = o1.getType() - o2.getType();
			if (cmp != 0) {
				return -cmp;
			}
			return o1.getName().compareToIgnoreCase(o2.getName()); 
		});
		for (int i=0;i < resources.length;i++) {
			if (resources[i] instanceof IFolder)
				loadTree((IFolder)resources[i],resItem);
			else if (resources[i] instanceof IFile) {
				IFile file = (IFile)resources[i];
				String fe = file.getFileExtension();
				// Files without an extension are never listed. A null validator accepts every
				// extension.
				if (fe != null && (feValidator == null || feValidator.isValidFileExtension(fe))) {
					TreeItem fileItem = new TreeItem(resItem,SWT.NONE);
					fileItem.setText(file.getName());
					fileItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/img.png"));
					fileItem.setData(file);
				}
			}
		}
	}
	
	public void okPressed() {
		// selectedFile is null until a file is selected, and it is null again whenever a folder is
		// selected.
		if (selectedFile == null) {
			MessageBox mb = new MessageBox(getShell(),SWT.OK | SWT.ICON_ERROR);
			mb.setText(getShell().getText());
			mb.setMessage("Please select " + typeName);
			mb.open();
		} else
			super.okPressed();
	}

	/**
	 * Blocks until the dialog closes. Cancel or closing the window yields null rather than the
	 * last selection.
	 */
	public String openDialog() {
		int rc = open();
		if (rc == Window.OK)
			return selectedFile;
		return null;
	}
}
