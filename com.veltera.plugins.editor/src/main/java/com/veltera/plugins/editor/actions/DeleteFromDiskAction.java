/*
 * Deletes the chosen workspace files and folders from both the workspace and the file system once
 * the user confirms. setResources must supply the array before run; an empty array returns at
 * once, and Cancel leaves everything untouched. Files go through PluginUtilities.deleteFile and
 * then File.delete, while folders go through PluginUtilities.deleteFolder and then a depth-first
 * removal on disk.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DeleteFromDiskAction extends Action {

	private IResource[] resources;

    public DeleteFromDiskAction() {
        super();
        setText(IsresourceBundle.getString("delete_from_disk_lbl"));
    }

    public void run() {
    	if (resources.length == 0) return;
		
        final MessageBox confirm = new MessageBox(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
        confirm.setText(IsresourceBundle.getString("delete_from_disk_lbl"));
        confirm.setMessage(IsresourceBundle.getString("delete_form_disk_confirm_msg"));
        final int result = confirm.open();
        if (result == SWT.OK) {
        	for (IResource res : resources) {
        		File f = res.getLocation().toFile();
        		// Resources that are neither files nor folders, such as projects, are skipped.
        		if (res instanceof IFile) {
        			PluginUtilities.deleteFile((IFile) res, false);
        			f.delete();
        		} else if (res instanceof IFolder) {
        			PluginUtilities.deleteFolder((IFolder) res);
        			deleteFolderFromDisk(f);
        		}
        	}
        }
	}

	/**
	 * Children are deleted before the directory itself, since File.delete removes only an empty
	 * directory; failed deletions are ignored.
	 */
	private void deleteFolderFromDisk(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFolderFromDisk(child);
				}
			}
		}
		f.delete();
	}

	public Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	public IResource[] getResources() {
		return resources;
	}

	public void setResources(IResource[] resources) {
		this.resources = resources;
	}
}
