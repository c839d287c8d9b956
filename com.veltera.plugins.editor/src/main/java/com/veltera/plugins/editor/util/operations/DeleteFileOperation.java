/*
 * Deletes a file after saving its bytes at construction time, so undo can recreate the file with
 * the old contents. execute and undo each branch on useIOFile between direct file-system access
 * and the workspace API.
 */
package com.veltera.plugins.editor.util.operations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public class DeleteFileOperation extends WorkspaceOperation {
    private IFile file;
    private boolean keepHistory;
    private byte[] oldContents;
    
    public DeleteFileOperation(IFile file, boolean keepHistory) {
        super("Delete file '" + file.getFullPath() + "'");
        this.file = file;
        this.keepHistory = keepHistory;
        // If getContents or the read fails, oldContents stays null, and undo then does nothing.
        InputStream oldC = null;
        try {
            oldC = file.getContents();
            oldContents = oldC.readAllBytes();
        } catch (CoreException e) {
        } catch (IOException e) {
        } finally {
            if (oldC != null) {
                try {
                    oldC.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    @Override
    public void doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (useIOFile) {
            new File(file.getLocation().toOSString()).delete();
        } else {
            // The force flag is true. keepHistory decides whether the old state goes into local
            // history.
            file.delete(true, keepHistory, monitor);
        }
    }
    
    @Override
    public void doUndo(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        // Without a snapshot there is nothing to restore, so undo leaves the file absent.
        if (oldContents != null) {
            if (useIOFile) {
            	FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file.getLocation().toOSString());
                	os.write(oldContents);
                	os.close();
                } catch (IOException e) {
                	throw newCoreException(e);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                ByteArrayInputStream os = new ByteArrayInputStream(oldContents);
                try {
                    // The file is recreated with force set to true, using the bytes captured
                    // before deletion.
                    file.create(os, true, monitor);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }
}
