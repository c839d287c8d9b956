/*
 * Class loader over a project's URLs that, while a source file is being compiled, turns a failed
 * class lookup into an UnsatisfiedDependencyError naming the project source file that declares the
 * missing class. setCompilingFile must be called before loading for this to happen, and
 * unsetCompilingFile turns it off again. The search walks the project's source folder, asking the
 * project's compiler for each file's class name.
 */
package com.veltera.plugins.editor.util;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class ProjectClassLoader extends URLClassLoader {

	private IProject project;
	private ICompiler compiler;
	private CompilerTokens tokNums;
	private IFile compilingFile;
	private String mainCompilingClass;
	private HashSet<String> missingClasses = new HashSet<String>();
	
	public ProjectClassLoader(IProject project, URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.project = project;
		compiler = Factory.getCompiler(project);
		tokNums = Factory.getCompilerTokens(project);
	}

	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}

	public void setCompilingFile(IFile compilingFile) {
		this.compilingFile = compilingFile;
		try {
			// compilingFile must be non-null; if its contents cannot be read, mainCompilingClass
			// stays null and no name is excluded from the search.
			mainCompilingClass = PluginUtilities.getClassName(compiler, tokNums, compilingFile.getContents(true));
		} catch (CoreException e) {
			mainCompilingClass = null;
		}
	}
	
	public void unsetCompilingFile() {
		compilingFile = null;
		mainCompilingClass = null;
	}
	
	@Override
	protected Class loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		try {
			return super.loadClass(name, resolve);
		} catch (ClassNotFoundException notFound) {
			// The class of the file being compiled is never searched for, so it is not reported as
			// its own dependency.
			if (compilingFile != null && !name.equals(mainCompilingClass)) {
				IFile file = null;
				if (!missingClasses.contains(name)) {
					file = findClassIdSourceFile(name, resolve);
				}
				// Each name is searched at most once; a later miss for the same name rethrows the
				// ClassNotFoundException even if a file was found the first time.
				missingClasses.add(name);
				if (file != null) {
					throw new UnsatisfiedDependencyError(file);
				}
			}
			throw notFound;
		}
	}

	private IFile findClassIdSourceFile(String name, boolean resolve) {
		try {
			IContainer sourceFolder = PluginUtilities.getSourceFolder(project);
			if (sourceFolder == null || !sourceFolder.exists()) {
				return null;
			}
			return findClassIdSourceFile(sourceFolder, name);
			
		} catch (CoreException e) {
			return null;
		}
	}
	
	/**
	 * Depth-first in the order members() returns; the first file whose class name matches wins,
	 * and any CoreException aborts the whole search, giving null.
	 */
	private IFile findClassIdSourceFile(IContainer sourceFolder, String className) throws CoreException {
		IResource[] members = sourceFolder.members();
		for (int i = 0; i < members.length; i++) {
			if (members[i].getType() == IResource.FOLDER) {
				IFile file = findClassIdSourceFile((IFolder)members[i], className);
				if (file != null) {
					return file;
				}
			} else if (members[i].getType() == IResource.FILE) {
				IFile file = (IFile)members[i];
				String fileClassName = PluginUtilities.getClassName(compiler, tokNums, file.getContents());
				if (fileClassName != null && fileClassName.equals(className)) {
					return file;
				}
			}
		}
		return null;
	}

	public IProject getProject() {
		return project;
	}
}
