package com.veltera.plugins.editor.dialogs;

/**
 * Validator to validate the file extension
 */
public interface FileExtensionValidator
{
	/**
	 * Validate the file extension passed in input
	 */
	public boolean isValidFileExtension(String extension);
}
