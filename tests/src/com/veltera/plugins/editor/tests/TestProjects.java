package com.veltera.plugins.editor.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

import com.veltera.plugins.editor.util.PluginUtilities;

/** Workspace fixtures shared by the tests: a project with the velteRa natures, files in it. */
public final class TestProjects {

	private TestProjects() {
	}

	/** A new open project with the velteRa natures (as the new-project wizard sets them). */
	public static IProject velteraProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { PluginUtilities.VELTERA_NATURE_ID, PluginUtilities.VELTERA_NATURE_EXT_ID });
		project.setDescription(description, null);
		return project;
	}

	private static void folder(IContainer container) throws CoreException {
		if (container instanceof IFolder && !container.exists()) {
			folder(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/** Writes a file, creating its folders. */
	public static IFile file(IContainer container, String path, String contents) throws CoreException {
		IFile file = container.getFile(new org.eclipse.core.runtime.Path(path));
		folder(file.getParent());
		ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.ISO_8859_1));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}
}
