/*
 * Maps a source name from a Veltera debug session to a workspace file in one project, or to a file
 * on disk. A local absolute path gives the workspace file at that location if there is one, else
 * an IOFileStorage. Any other name is tried as a project-relative path, then by its last segment
 * through a depth-first search of the project.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

public class VelteraSourceContainer extends AbstractSourceContainer {

	private final IProject project;
	private final boolean isRemote;

	public VelteraSourceContainer(final IProject project, boolean isRemote) {
		this.project = project;
		this.isRemote = isRemote;
	}

	public Object[] findSourceElements(String name) throws CoreException {
		// Check if we have an absolute path
		File f = new File(name);
		// Remote runs skip this branch, so /u/app/MAIN.cbl from a remote run becomes a search for
		// MAIN.cbl inside the project.
		if (f.isAbsolute() && !isRemote) {
			IFile file = PluginUtilities.getFileForLocation(f.getAbsolutePath());
			if (file != null) {
				return new Object[] { file };
			} else {
				return new Object[] { new IOFileStorage(f, false) };
			}
		} else {
			// Check if the name is already in form of project relative path
			IFile file = project.getFile(new Path(name));
			if (file.exists()) {
				return new Object[] { file };
			} else {
				name = f.getName();
				file = findFile(project, name);
				if (file != null) {
					return new Object[] { file };
				} else {
					return new Object[] {};
				}
			}
		}
	}
	
	
	/**
	 * Returns the first existing file named exactly name, going into each folder as members()
	 * lists it; null if none.
	 */
	private IFile findFile(final IContainer folder, String name) throws CoreException {
		IResource[] resources = folder.members();
		for (int i = 0; i < resources.length; i++) {
			if (resources[i] instanceof IFile) {
				if (resources[i].exists()) {
					if (resources[i].getName().equals(name)) {
						return (IFile)resources[i];
					}
				}
			} else if (resources[i] instanceof IFolder) {
				IFile file = findFile((IFolder)resources[i], name);
				if (file != null) {
					return file;
				}
			}
		}
		return null;
	}
	
	
	public String getName() {
		return "Jopaz Source Container";
	}

	public ISourceContainerType getType() {
		return null;
	}


}
