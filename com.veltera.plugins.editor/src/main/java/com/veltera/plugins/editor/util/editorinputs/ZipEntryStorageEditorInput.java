/*
 * Editor input over a debug-platform ZipEntryStorage. It reads the archive and the entry from the
 * storage once, at construction, and exposes them directly. exists() returns true without checking
 * the archive, and equality delegates to the wrapped storages.
 */
package com.veltera.plugins.editor.util.editorinputs;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.debug.core.sourcelookup.containers.ZipEntryStorage;

/**
 * An editor input for an ZipEntryStorage.
 */
public class ZipEntryStorageEditorInput extends StorageEditorInput {

     private ZipFile zipFile;
     private ZipEntry zipEntry;

    public ZipEntryStorageEditorInput(ZipEntryStorage storage) {
        super(storage);
        this.zipFile = storage.getArchive();
        this.zipEntry = storage.getZipEntry();
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof ZipEntryStorageEditorInput)) {
            return false;
        }
        ZipEntryStorageEditorInput storage = (ZipEntryStorageEditorInput) obj;
        
        return this.getStorage().equals(storage.getStorage());
    }

    public boolean exists() {
        return true;
    }

    public ZipFile getArchive() {
        return this.zipFile;
    }
    
    public ZipEntry getZipEntry() {
        return this.zipEntry;
    }
}
