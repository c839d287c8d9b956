package com.veltera.plugins.editor.util;

import org.eclipse.core.resources.IFile;

/**
 * The class UnsatisfiedDependencyError is the representation of unsatisfied
 * dependency error.
 */
public class UnsatisfiedDependencyError extends Error {
	/**
	 * Extends Error, so catch (Exception) blocks don't intercept it. The file travels with the
	 * error.
	 */
	private IFile f;
	
	/**
	 * Constructor for UnsatisfiedDependencyError class.
	 */
	public UnsatisfiedDependencyError(IFile f) {
		this.f = f;
	}
	
	/**
	 * Method getFile return the file that is unsatisfied dependency.
	 * @return a file.
	 */
	public IFile getFile() {
		return f;
	}
}
