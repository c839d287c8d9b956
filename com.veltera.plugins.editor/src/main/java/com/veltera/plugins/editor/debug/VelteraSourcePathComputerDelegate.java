package com.veltera.plugins.editor.debug;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

public class VelteraSourcePathComputerDelegate implements ISourcePathComputerDelegate {
	
	public static final String ID = "VelteraSourcePathComputerDelegate";

	/**
	 * An existing, open project named by "projectname" is searched first, then through
	 * VelteraSourceContainer. Otherwise the whole workspace is searched.
	 */
	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration, IProgressMonitor progressMonitor) throws CoreException {
		ISourceContainer[] containers = null;
		// get the project name
		String projectName = configuration.getAttribute("projectname", (String)null);
		if (projectName != null) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project != null && project.exists() && project.isOpen()) {
				// Any non-null "rsruntimemode" value, whatever it is, makes VelteraSourceContainer
				// treat the run as remote.
				String runtimeMode = configuration.getAttribute("rsruntimemode", (String)null);
				containers = new ISourceContainer [] {new ProjectSourceContainer(project, false),
							new VelteraSourceContainer(project, runtimeMode != null)};
			}
		}
		if (containers == null) { 
			containers = new ISourceContainer[] {new WorkspaceSourceContainer() };
		}
		return containers;
	}

}
