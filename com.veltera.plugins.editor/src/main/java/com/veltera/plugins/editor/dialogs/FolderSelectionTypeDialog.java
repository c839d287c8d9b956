package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog that allows to select the folder type ({@link FolderSelectionTypeDialog#WORKSPACE_FOLDER}
 * or {@link FolderSelectionTypeDialog#FILESYSTEM_FOLDER}) before graphically 
 * choosing the folder.
 */
public class FolderSelectionTypeDialog extends Dialog
{

	private String title;
	/**
	 * Stays 0 unless OK is pressed with an item selected. 0 matches neither WORKSPACE_FOLDER nor
	 * FILESYSTEM_FOLDER.
	 */
	private int Return;
	private Tree tree;
	private IProject project;
	
	/**
	 * Return value indicating that the user wants to select the folder from 
	 * the workspace
	 */
	public static final int WORKSPACE_FOLDER = 1;
	/**
	 * Return value indicating that the user wants to select the folder 
	 * from the filesystem
	 */
	public static final int FILESYSTEM_FOLDER = 2;

	/**
	 * Create a new instance
	 * @param currentProject current project, or null to select from the workspace
	 */
	public FolderSelectionTypeDialog(Shell shell, String title, IProject currentProject) 
	{
		super(shell);
		this.title = title;
		this.project = currentProject;
	}

	protected void configureShell(Shell shell) 
	{
		super.configureShell(shell);
		shell.setText(this.title);
		// Fixed initial size of 500 by 300 pixels.
		shell.setSize(500,300);
	}

	protected Control createDialogArea(Composite parent) 
	{
		Composite composite = (Composite)super.createDialogArea(parent); 
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		composite.setLayout(grid);
		
		Label label = new Label(composite,SWT.NONE);
		label.setText(this.title+":");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		
		this.tree = new Tree(composite, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		this.tree.setLayoutData(gd);
		
		// The first item is always the workspace choice. Only its label depends on whether a
		// project was given.
		TreeItem item = new TreeItem(this.tree,SWT.NONE);
		if (this.project != null)
			item.setText(IsresourceBundle.getString("select_from_project_lbl")+" " +
					        "("+this.project.getName()+")");
		else
			item.setText(IsresourceBundle.getString("select_from_workspace_lbl"));
		item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif"));
		// okPressed() reads the return constant back from the item data, so every item must carry
		// an Integer.
		item.setData(Integer.valueOf(WORKSPACE_FOLDER));

		TreeItem fsItem = new TreeItem(this.tree,SWT.NONE);
		fsItem.setText(IsresourceBundle.getString("select_from_filesystem_lbl"));
		fsItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
		fsItem.setData(Integer.valueOf(FILESYSTEM_FOLDER));
		
		// Preselected, so pressing OK without clicking returns WORKSPACE_FOLDER.
		this.tree.setSelection(item);
		return composite;
	}

	protected void okPressed() 
	{
		// The tree is SWT.SINGLE, so at most one item is selected.
		if(this.tree.getSelectionCount()>0)
			this.Return = ((Integer)this.tree.getSelection()[0].getData()).intValue();
		
		super.okPressed();
	}
	
	

	public int getReturnValue() 
	{
		return this.Return;
	}

}
