package com.veltera.plugins.editor.util;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Base editor input that wraps an IStorage and takes its name, tooltip, hash code and adapter from
 * it. Subclasses add exists and an equals that compares storages, which agrees with the hashCode
 * here.
 */
public abstract class StorageEditorInput extends PlatformObject implements IStorageEditorInput {
	public static final String rcsid = "$Id: StorageEditorInput.java 15701 2013-03-29 15:10:19Z dev_user $";

	private IStorage storage;

	public StorageEditorInput(IStorage storage) {
		this.storage = storage;
	}
	
	public IStorage getStorage() {
		return storage;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return getStorage().getName();
	}

	/**
	 * A null persistable means the workbench cannot restore editors on this input in a later
	 * session.
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		// The tooltip shows the storage's full path in the operating system's form.
		return getStorage().getFullPath().toOSString();
	}

	public int hashCode() {
		return getStorage().hashCode();
	}
	
	public Object getAdapter(Class adapter) {
		// Code that asks for an IStorage gets the wrapped storage; other adapter types go to the
		// platform's lookup.
		if (adapter == IStorage.class) {
			return getStorage();
		}
		return super.getAdapter(adapter);
	}



}
