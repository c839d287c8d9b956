package com.veltera.plugins.editor.util.editorinputs;

import java.io.File;

/**
 * An editor input for an IOFileStorage.<br>
 * An IStorageEditorInput which is optimal for java.io.File based IStorage. Access to the underlying java.io.File<br>
 * instance is available via a specific method. Be aware that a java.io.File might not exist.
 */
public class IOFileStorageEditorInput extends StorageEditorInput {

	private File file;

	/**
	 * The file is taken once from the storage, while exists() checks the disk on each call, so the
	 * input can outlive its file.
	 */
	public IOFileStorageEditorInput(IOFileStorage storage) {
		super(storage);
		this.file = storage.getFile();
	}

    /**
     * Equality is the wrapped storage's, which keeps it consistent with the storage-based hashCode
     * inherited from StorageEditorInput.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof IOFileStorageEditorInput)) {
            return false;
        }
        IOFileStorageEditorInput storage = (IOFileStorageEditorInput) obj;
        
        return this.getStorage().equals(storage.getStorage());
    }

	public boolean exists() {
		return file.exists();
	}

	public File getFile() {
		return file;
	}

}
