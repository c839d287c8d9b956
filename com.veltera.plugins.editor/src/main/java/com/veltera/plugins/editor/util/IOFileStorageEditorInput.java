package com.veltera.plugins.editor.util;

import java.io.File;

/**
 * Editor input for a file of the default file system, backed by an
 * {@link IOFileStorage}.
 * 
 * @see StorageEditorInput
 */

public class IOFileStorageEditorInput extends StorageEditorInput  {
	private File file;

	public IOFileStorageEditorInput(IOFileStorage storage) {
		super(storage);
		this.file = storage.getFile();
	}
	/**
	 * Equality goes by the wrapped storage, so inputs on the same file compare equal.
	 */
	public boolean equals(Object obj) {
		return obj instanceof IOFileStorageEditorInput &&
		getStorage().equals(((IOFileStorageEditorInput) obj).getStorage());
	}
	public boolean exists () {
		// Checked on every call, so this turns false once the file is deleted.
		return file.exists();
	}

	public File getFile() {
		return file;
	}

}
