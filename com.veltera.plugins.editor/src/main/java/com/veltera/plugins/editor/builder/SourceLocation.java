/*
 * Pairs a file with a line number, both fixed at construction, plus an optional free-text value.
 * That value stays null until setOther is called.
 */
package com.veltera.plugins.editor.builder;

import org.eclipse.core.resources.IFile;

public class SourceLocation {

	public static final String OTHER = "other";
	
	private int lineNumber;
	private IFile file;
	private String other;
	
	
	public SourceLocation(IFile file,int lineNumber) {
		super();
		this.lineNumber = lineNumber;
		this.file = file;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public IFile getFile() {
		return file;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}
	
	

}
