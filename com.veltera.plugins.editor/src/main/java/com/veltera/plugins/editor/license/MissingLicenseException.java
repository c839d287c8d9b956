/*
 * Checked exception that only passes a message string to its superclass.
 */
package com.veltera.plugins.editor.license;

public class MissingLicenseException extends Exception {
	private static final long serialVersionUID = 391242371781523575L;

	public MissingLicenseException(String msg) {
		super(msg);
	}
}
