/*
 * Editor input for a single entry in a zip archive, keeping the archive and the entry taken from
 * the storage.
 */
package com.veltera.plugins.editor.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.debug.core.sourcelookup.containers.ZipEntryStorage;

public class ZipEntryStorageEditorInput extends StorageEditorInput {
	public static final String rcsid = "$Id: ZipEntryStorageEditorInput.java 15701 2013-03-29 15:10:19Z dev_user $";

	private ZipFile zipFile;
	private ZipEntry zipEntry;
	
	public ZipEntryStorageEditorInput(ZipEntryStorage storage) {
		super(storage); 
		zipFile = storage.getArchive();
		zipEntry = storage.getZipEntry();
	}
	public boolean equals(Object obj) {
		return (obj instanceof ZipEntryStorageEditorInput) && 
			   getStorage().equals(((ZipEntryStorageEditorInput) obj).getStorage());
	}
	
	/**
	 * The entry is reported as existing without checking the archive.
	 */
	public boolean exists() {
    	return true;
	}

	/**
	 * The document provider has no case for this input, so it is read-only and these getters are
	 * the only way to reach its archive and entry.
	 */
	public ZipFile getArchive() {
		return zipFile;
	}
	
	public ZipEntry getZipEntry() {
		return zipEntry;
	}
	 
}
