/*
 * Editor input over a ListingInfoStorage; equality delegates to the storages, which compare only
 * by path, and exists() reports true without any check.
 */
package com.veltera.plugins.editor.util.editorinputs;

/**
 * An editor input for an ListingInfoStorage.
 */
public class ListingInfoEditorInput extends StorageEditorInput {

    public ListingInfoEditorInput(ListingInfoStorage storage) {
        super(storage);
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof ListingInfoEditorInput)) {
            return false;
        }
        ListingInfoEditorInput storage = (ListingInfoEditorInput) obj;
        
        return this.getStorage().equals(storage.getStorage());
    }

	public boolean exists() {
		return true;
	}
}
