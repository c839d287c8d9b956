/*
 * Editor input over the debug platform's LocalFileStorage that caches its File at construction.
 * The cached File lets exists() check the file system and lets the document provider write edits
 * back to it. Equality delegates to the wrapped storage.
 */
package com.veltera.plugins.editor.util.editorinputs;

import java.io.File;

import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

/**
 * An editor input for an LocalFileStorage.
 */
public class LocalFileStorageEditorInput extends StorageEditorInput {

    private File	file;

    public LocalFileStorageEditorInput(LocalFileStorage storage) {
        super(storage);
        this.file = storage.getFile();
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof LocalFileStorageEditorInput)) {
            return false;
        }
        LocalFileStorageEditorInput storage = (LocalFileStorageEditorInput) obj;
        
        return this.getStorage().equals(storage.getStorage());
    }

	public boolean exists() {
		return file.exists();
	}
	
	public File getFile() {
		return file;
	}
}
