package com.veltera.plugins.editor;

/**
 * Lets callers reach the VelteraEditor page of a multi-page editor.
 */
public interface VelteraMultiPageEditor 
{
	public boolean isVelteraEditorActive();
	public VelteraEditor getActiveVelteraEditor();
	
	/**
	 * set dirty of editor input file
	 * @param dirty if true the file is set as dirty
	 */
	public void setDirty(boolean dirty);
	
}
