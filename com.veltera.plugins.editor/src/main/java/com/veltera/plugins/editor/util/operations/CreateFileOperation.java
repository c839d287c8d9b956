/*
 * Creates a file either through the workspace API or, when useIOFile is set, directly on disk
 * through its location. The contents are captured as bytes when the operation is constructed, so
 * redo writes the same data again, and undo deletes the file by the same route.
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

public class CreateFileOperation extends WorkspaceOperation {
    private IFile file;
    private byte[] contents;
    
    /**
     * If reading fails, the IOException is swallowed and contents stays null, so execute creates
     * an empty file. The caller's stream is not closed here.
     */
    public CreateFileOperation(IFile file, InputStream contents) {
        super("Create file '" + file.getFullPath() + "'");
        this.file = file;
        if (contents != null) {
            try {
                this.contents = contents.readAllBytes();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        // Writing through FileOutputStream creates or truncates the file on disk and bypasses the
        // workspace resource tree.
        if (useIOFile) {
        	FileOutputStream os = null;
            try {
            	os = new FileOutputStream(file.getLocation().toOSString());
            	if (contents != null) {
            		os.write(contents);
            	}
            	// Closing inside the try turns a close failure into a CoreException. The second
            	// close in finally has no further effect.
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
            if (contents != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(contents);
                try {
                    file.create(bis, true, monitor);
                } finally {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                // A null stream makes the workspace create an empty file.
                file.create(null, true, monitor);
            }
        }
    }
    
    @Override
    public void doUndo(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        if (useIOFile) {
        	// The boolean result of File.delete is ignored, so a failed delete is silent.
        	new File(file.getLocation().toOSString()).delete();
        } else {
            file.delete(true, monitor);
        }
    }
}
