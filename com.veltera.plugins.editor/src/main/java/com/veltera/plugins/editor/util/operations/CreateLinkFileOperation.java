/*
 * Creates a workspace file linked to an external location given as a URI, and deletes the link on
 * undo.
 */
package com.veltera.plugins.editor.util.operations;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

public class CreateLinkFileOperation extends WorkspaceOperation {
    private IFile file;
    private URI location;
    private String pluginId;
        
    public CreateLinkFileOperation(IFile file, URI location, String pluginId) {
        super("Create file '" + file.getFullPath() + "'");
        this.file = file;
        this.location = location;
        this.pluginId = pluginId;
    }

    @Override
    public void doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        // With useIOFile set, both execute and undo do nothing, because a link exists only in the
        // workspace.
        if (!useIOFile) {
            if (location == null) {
                // The error status is reported under the plugin id supplied by the caller.
                throw new CoreException(new Status(Status.ERROR, pluginId,
                    "location is null"));
            }
            // NONE means no link-creation flags. The monitor is not passed on.
            file.createLink(location, IResource.NONE, null);
        }
    }
    
    @Override
    public void doUndo(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (!useIOFile) {
            file.delete(true, monitor);
        }
    }
}
