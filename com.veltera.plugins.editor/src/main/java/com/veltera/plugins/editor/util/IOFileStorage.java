package com.veltera.plugins.editor.util;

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
 * This class provides an implementation of {@link org.eclipse.core.resources.IStorage} for the default file system java.io.File
 */

public class IOFileStorage extends PlatformObject implements IStorage { 


	private File file;
	private boolean readOnly;
	/**
	 * Constructs a new file storage object for the given file handle.
	 *
	 * @param file the Java IO file handle
	 * @param readOnly whether the storage is reported as read-only
	 */
	public IOFileStorage(File file, boolean readOnly) {
		this.file = file;
		this.readOnly = readOnly;
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.resources.IStorage#getContents()
	 */
	public InputStream getContents() throws CoreException {
		try {
			// Each call opens a new stream that the caller must close; a missing file surfaces as
			// a CoreException.
			return new FileInputStream(getFile());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", -1, e.getMessage(), e));
		}
	}


	public IPath getFullPath() {
		try {
			// the file for a file storage knows its full location already,
			// so we just turn the java.io.File 's canonical path into an IPath.
			return new Path(getFile().getCanonicalPath());
		} catch (IOException e) {
			// A canonical path that cannot be resolved yields null rather than an exception.
			return null;
		}
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.resources.IStorage#getName()
	 */
	public String getName() {
		return getFile().getName();
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.resources.IStorage#isReadOnly()
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	public File getFile() {
		return file;
	}
	/**
	 * Equality ignores the read-only flag, so two storages on the same file are equal whatever
	 * flag each carries. hashCode below hashes the same file to stay consistent with this.
	 */
	public boolean equals(Object obj) {
		return obj instanceof IOFileStorage && getFile().equals(((IOFileStorage) obj).getFile());
	}
	public int hashCode() {
		return getFile().hashCode();
	}
}
