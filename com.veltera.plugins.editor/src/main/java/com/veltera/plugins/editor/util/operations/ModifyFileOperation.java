/*
 * Replaces a file's contents and restores them on undo. The constructor snapshots the current
 * bytes, and doExecute reads the new bytes from the stream once and caches them. Both directions
 * either write through FileOutputStream at the file's location or call IFile.setContents,
 * depending on useIOFile.
 */
package com.veltera.plugins.editor.util.operations;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public class ModifyFileOperation extends WorkspaceOperation {
    private IFile file;
    /**
     * The new contents are kept as the stream itself and read the first time doExecute runs.
     */
    private InputStream contents;
    /**
     * The bytes read from contents, so that redo writes them again.
     */
    private byte[] newContents;
    private boolean keepHistory;
    private byte[] oldContents;
    
    public ModifyFileOperation(IFile file, InputStream contents,
            boolean keepHistory) {
        super("Modify contents of file '" + file.getFullPath() + "'");
        this.file = file;
        this.contents = contents;
        this.keepHistory = keepHistory;
        // The snapshot is taken when the operation is constructed, not when it runs. If reading
        // fails, oldContents stays null and undo becomes a no-op.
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
        try {
            // Redo calls doExecute again with the stream already consumed, so the bytes cached on
            // the first run are reused.
            if (newContents == null) {
                newContents = contents.readAllBytes();
            }
        } catch (IOException e) {
            throw newCoreException(e);
        }
        if (useIOFile) {
        	FileOutputStream os = null;
            try {
            	// FileOutputStream truncates the existing file before writing.
            	os = new FileOutputStream(file.getLocation().toOSString());
            	os.write(newContents);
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
            // The force flag is true. keepHistory controls local history. No progress monitor is
            // passed.
            file.setContents(new ByteArrayInputStream(newContents), true, keepHistory, null);
        }
    }
    
    @Override
    public void doUndo(IProgressMonitor monitor, IAdaptable adaptable) throws CoreException {
        // Without a snapshot the file keeps the new contents after undo.
        if (oldContents != null) {
            if (useIOFile) {
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file.getLocation().toOSString());
                	os.write(oldContents);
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
                    file.setContents(os, true, keepHistory, monitor);
                } finally {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
