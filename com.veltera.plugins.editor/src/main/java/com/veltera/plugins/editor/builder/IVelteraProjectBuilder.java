/*
 * Contract for a builder that builds and cleans projects, regenerates programs, maps source lines
 * and compiler errors to locations in generated screen programs, and finds the editor for a file.
 * getScreenProgramLocation is overloaded to start from either a popup line or an error.
 */
package com.veltera.plugins.editor.builder;

import com.veltera.interfaces.compiler.IError;
import com.veltera.plugins.editor.VelteraEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IVelteraProjectBuilder {
	
	void build(IProject project,IProgressMonitor monitor);
	
	void clean(IProject project,IProgressMonitor monitor);
	
	SourceLocation getScreenProgramLocation(IFile file,int popupLine);
	
	SourceLocation getScreenProgramLocation(IFile file,IError error);
	
	IFile getScreenProgramFile(IFile file);
	
	VelteraEditor getVelteraEditor(IFile file);
	
	/**
	 * Generates programs in cache folder from sources
	 * @param project
	 * @param onlyChangedFiles boolean: generate only changed files
	 */
	void generateAll(IProject project,boolean onlyChangedFiles,IProgressMonitor monitor);

}
