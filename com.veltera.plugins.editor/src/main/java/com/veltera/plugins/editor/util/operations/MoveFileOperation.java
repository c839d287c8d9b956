/*
 * Moves a file either by renaming it on disk or through the workspace move, depending on
 * useIOFile.
 */
package com.veltera.plugins.editor.util.operations;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MoveFileOperation extends WorkspaceOperation {
    private IFile file;
    private IPath destination;
    
    public MoveFileOperation(IFile file, IPath destination) {
        // The label shows the destination path as given.
        super("Move file '" + file.getFullPath() + "' to '" + destination +"'");
        this.file = file;
        this.destination = destination;
    }

    @Override
    public void doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (useIOFile) {
        	// Here destination is treated as a file-system path, while the workspace branch treats
        	// it as a workspace path. A failed renameTo is reported as a CoreException.
        	if (!new File(file.getLocation().toOSString()).renameTo(
        		new File(destination.toOSString()))) {
        		throw new CoreException(new Status(IStatus.ERROR, ResourcesPlugin.PI_RESOURCES,
        			"Could not move file '" + file.getLocation() + "' to '" + destination + "'"));
        	}
        } else {
            // The force flag is true, and the destination is interpreted by the workspace move as
            // a resource path.
            file.move(destination, true, monitor);
        }
    }
    
    @Override
    public void doUndo(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
    }
}
