/*
 * Creates a folder and removes it on undo, through either java.io or the workspace API depending
 * on useIOFile.
 */
package com.veltera.plugins.editor.util.operations;

import java.io.File;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public class CreateFolderOperation extends WorkspaceOperation {
    private IFolder folder;
        
    public CreateFolderOperation(IFolder folder) {
        super("Create folder '" + folder.getFullPath() + "'");
        this.folder = folder;
    }

    @Override
    public void doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (useIOFile) {
        	// mkdir creates only the last path segment. It returns false if the parent is missing
        	// or the folder already exists, and that result is ignored.
        	new File(folder.getLocation().toOSString()).mkdir();
        } else {
            folder.create(true, true, monitor);
        }
    }
    
    @Override
    public void doUndo(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (useIOFile) {
        	new File(folder.getLocation().toOSString()).delete();
        } else {
            folder.delete(true, monitor);
        }
    }
}
