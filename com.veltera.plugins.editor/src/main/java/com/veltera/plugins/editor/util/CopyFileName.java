/*
 * Holds a parent file name, a line number and a copy string as a mutable bean. Nothing is checked:
 * the no-argument constructor leaves the strings null and the number at 0.
 */
package com.veltera.plugins.editor.util;

public class CopyFileName {
	private String parentFile;
	private int    lineNumber;
	private String copy;

	public CopyFileName() {
	}

	public CopyFileName(String  parentFile,
	                    int     number,
					    String  copy) {

		this.parentFile = parentFile;
		this.lineNumber = number;
		this.copy       = copy;
	}

	public String getParentFile() {
		return parentFile;
		}

	public void   setParentFile(String parentFile) {
		this.parentFile = parentFile;
	}

	public int    getLineNumber() {
		return lineNumber;
	}

	public void   setLineNumber(int number) {
		this.lineNumber = number;
	}

	public String getCopy() {
		return copy;
	}

	public void   setCopy(String copy) {
		this.copy = copy;
	}
}
