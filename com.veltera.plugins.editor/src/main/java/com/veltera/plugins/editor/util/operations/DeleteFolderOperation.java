/*
 * Deletes a folder and recreates it on undo, through either java.io or the workspace API depending
 * on useIOFile.
 */
package com.veltera.plugins.editor.util.operations;

import java.io.File;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public class DeleteFolderOperation extends WorkspaceOperation {
    private IFolder folder;
    
    public DeleteFolderOperation(IFolder folder) {
        super("Delete folder '" + folder.getFullPath() + "'");
        this.folder = folder;
    }
    
    @Override
    public void doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (useIOFile) {
        	// File.delete removes only an empty directory. Its result is ignored.
        	new File(folder.getLocation().toOSString()).delete();
        } else {
            folder.delete(true, monitor);
        }
    }
    
    @Override
    public void doUndo(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (useIOFile) {
        	// Undo brings back only an empty folder, not any files that were in it.
        	new File(folder.getLocation().toOSString()).mkdir();
        } else {
            folder.create(true, true, monitor);
        }
    }
}
