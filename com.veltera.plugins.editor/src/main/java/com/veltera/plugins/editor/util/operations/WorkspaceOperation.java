/*
 * Bridges the commands framework's undoable operations to resource changes. execute and undo run
 * the subclass's doExecute or doUndo inside IWorkspace.run, with the workspace root as the
 * scheduling rule, and turn a CoreException into an ExecutionException. Each success marks the
 * operation valid, which enables undo and redo. redo simply runs execute again. Subclasses read
 * useIOFile to choose between java.io and the workspace API, so it must be set before the
 * operation runs.
 */
package com.veltera.plugins.editor.util.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class WorkspaceOperation extends AbstractOperation {
    /**
     * Starts false and becomes true after the first successful execute or undo. A later failure
     * throws before the assignment, so the flag is never reset.
     */
    private boolean isValid;
    protected boolean useIOFile;
    
    public WorkspaceOperation(String label) {
        super(label);
    }
    
    public boolean isValid() {
        return isValid;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        try {
            // Using the root as the rule locks the whole workspace for the run. AVOID_UPDATE
            // defers resource change notifications until the run ends.
            ResourcesPlugin.getWorkspace().run((m)->doExecute(m, info),
                ResourcesPlugin.getWorkspace().getRoot(),
                    IWorkspace.AVOID_UPDATE, monitor);
        } catch (CoreException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
        isValid = true;
        return Status.OK_STATUS;
    }
    
    public abstract void doExecute(IProgressMonitor monitor, IAdaptable info)
    	throws CoreException;
    
    public IStatus redo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        // Because redo is execute, every doExecute must be able to run again after its own undo.
        return execute(monitor, info);
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        try {
            ResourcesPlugin.getWorkspace().run((m)->doUndo(m, info),
                ResourcesPlugin.getWorkspace().getRoot(),
                    IWorkspace.AVOID_UPDATE, monitor);
        } catch (CoreException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
        isValid = true;
        return Status.OK_STATUS;
    }

    /**
     * Does nothing by default, so a subclass without an override undoes nothing, yet it still
     * reports canUndo as true after executing.
     */
    public void doUndo(IProgressMonitor monitor, IAdaptable info)
            throws CoreException {
    }

    public boolean canExecute() {
        return true;
    }

    public boolean canUndo() {
        return isValid;
    }

    public boolean canRedo() {
        return isValid;
    }
    
    public boolean isUseIOFile() {
        return useIOFile;
    }
    
    public void setUseIOFile(boolean useIOFile) {
        this.useIOFile = useIOFile;
    }
    
    /**
     * Wraps the throwable in an ERROR status under the editor plugin id, keeping its message and
     * the throwable itself as the cause.
     */
    protected CoreException newCoreException(Throwable t) {
    	return new CoreException(new Status(IStatus.ERROR, 
        	"com.veltera.plugins.editor.VelteraEditor", t.getMessage(), t));
    }
}
