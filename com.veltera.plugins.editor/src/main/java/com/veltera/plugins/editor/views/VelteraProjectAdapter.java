/*
 * Exposes the Eclipse project associated with an adapted object.
 */
package com.veltera.plugins.editor.views;

import org.eclipse.core.resources.IProject;

public interface VelteraProjectAdapter {

	public IProject getProject();
	
}
