package com.veltera.plugins.editor.util.editorinputs;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * A standard implementation of an IStorageEditorInput that adapts an <code>IStorage</code>.
 * It is a good practice to subclass this class and override <code>exists()</code> and
 * <code>equals(Object)</code>.
 * <p>
 * clients may subclass
 * </p>
 */
public abstract class StorageEditorInput extends PlatformObject implements IStorageEditorInput {

	private IStorage	storage;

	/**
	 * Constructs an IStorageEditorInput on the given IStorage.
	 *
	 * @param storage the IStorage for the editor input
	 */
	public StorageEditorInput(IStorage storage) {
		this.storage = storage;
	}

	/*
	 * @see org.eclipse.ui.IStorageEditorInput#getStorage()
	 */
	public IStorage getStorage() {
		return storage;
	}

	/*
	 * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/*
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	public String getName() {
		return getStorage().getName();
	}

	/*
	 * @see org.eclipse.ui.IEditorInput#getPersistable()
	 */
	public IPersistableElement getPersistable() {
		//no persistable available
		return null;
	}

	/*
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	public String getToolTipText() {
		// Relies on getFullPath(); the OS-specific string uses the platform's path separator.
		return getStorage().getFullPath().toOSString();
	}

	/*
	 * Returns a hash code equal to the storage hash code.
	 * @see Object#hashCode
	 */
	public int hashCode() {
		// Subclasses compare by storage equality, so the hash must also come from the storage to
		// keep equal inputs hashing alike.
		return getStorage().hashCode();
	}

	/*
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		// Lets callers reach the wrapped storage through adaptation; any other type falls back to
		// the platform adapter lookup.
		if (adapter == IStorage.class)
			return getStorage();
		return super.getAdapter(adapter);
	}

}
