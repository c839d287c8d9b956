/*
 * Wraps a java.io.File as an Eclipse IStorage so editors can read it. Contents come from a new
 * FileInputStream on each call, the full path is the canonical path, and the name is the file's
 * last path segment. The read-only flag is set at construction and only reported. Equality and
 * hashing both go through the wrapped File, so storages on equal File objects compare equal and
 * hash alike.
 */
package com.veltera.plugins.editor.util.editorinputs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;

/**
 * A java.io.File based storage.
 */
public class IOFileStorage extends PlatformObject implements IStorage {

    private File file;
    private boolean readOnly;

    public IOFileStorage(File file, boolean readOnly) {
        this.file = file;
        this.readOnly = readOnly;
    }

    public InputStream getContents() throws CoreException {
        try {
            return new FileInputStream(getFile());
        } catch (IOException e) {
            // A missing or unreadable file becomes a CoreException with ERROR severity and code
            // -1, keeping the IOException as its cause.
            throw new CoreException(new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", -1, e.getMessage(), e));
        }
    }

    public IPath getFullPath() {
        try {
            return new Path(getFile().getCanonicalPath());
        } catch (IOException e) {
            // If resolving the canonical path throws, callers get null instead of an exception.
            return null;
        }
    }

    public String getName() {
        return getFile().getName();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public File getFile() {
        return file;
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof IOFileStorage)) {
            return false;
        }
        IOFileStorage storage = (IOFileStorage) obj;
        
        // File equality compares abstract pathnames, not canonical ones, so the same file reached
        // through two different path strings is not equal.
        return this.getFile().equals(storage.getFile());
    }
    
    public int hashCode() {
        return this.getFile().hashCode();
    }
    
}
