/*
 * Declares a lookup of the program adapter for a workspace file.
 */
package com.veltera.plugins.editor.views;

import org.eclipse.core.resources.IFile;

public interface IVelteraProgramListProvider {

	public VelteraProgramAdapter getProgramAdapter(IFile res, Object reg);

}
