package com.veltera.plugins.editor.util;

import org.eclipse.core.runtime.PlatformObject;

/**
 * Singleton in order to have an object to reduce the return of queryAdapter with a null object
 */
public class VelteraAdaptable extends PlatformObject {
	private static final VelteraAdaptable instance = new VelteraAdaptable();
	private VelteraAdaptable()
	{
	}
	
	public static VelteraAdaptable getInstance()
	{
		return instance;
	}
}
