package com.veltera.plugins.editor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The velteRa project nature (id "com.veltera.plugins.editor.VelteraEditor.VelteraNature"). It
 * marks a project as a velteRa project; the builder is added by the new-project wizard, so
 * configuring and deconfiguring change nothing.
 */
public class VelteraNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
