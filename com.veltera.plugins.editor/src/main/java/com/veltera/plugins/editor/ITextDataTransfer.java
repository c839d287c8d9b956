/*
 * Declares copy and paste operations on a VelteraEditor, where paste returns a String.
 */
package com.veltera.plugins.editor;

public interface ITextDataTransfer {

	public void copy(VelteraEditor editor);
	
	public String paste(VelteraEditor editor);
	
}
