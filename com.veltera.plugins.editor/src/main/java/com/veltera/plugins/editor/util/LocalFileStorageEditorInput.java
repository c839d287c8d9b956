/*
 * Editor input for a storage backed by a local file, keeping that file so a document provider can
 * write to it and exists can check the disk.
 */
package com.veltera.plugins.editor.util;

import java.io.File;

import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

public class LocalFileStorageEditorInput extends StorageEditorInput {
	public static final String rcsid = "$Id: LocalFileStorageEditorInput.java 15701 2013-03-29 15:10:19Z dev_user $";

	private File file;
	
	public LocalFileStorageEditorInput(LocalFileStorage storage) {
		super(storage); 
		// The file is taken once here; exists then asks the file system afresh on each call.
		file = storage.getFile();
	}
	
	/**
	 * 2 LocalFileStorageEditorInput are equals if their storages are equals.
	 */
	public boolean equals(Object obj) {
		// Equality follows the storage, in line with the inherited hashCode, which also uses the
		// storage.
		return (obj instanceof LocalFileStorageEditorInput) && 
			   getStorage().equals(((LocalFileStorageEditorInput) obj).getStorage());
	}
	
	public boolean exists() {
    	return file.exists();
	}
	
	public File getFile() {
		return file;
	}
	 
}
