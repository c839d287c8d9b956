/*
 * Callbacks an editor's listeners receive when its source format changes or when it is saved.
 */
package com.veltera.plugins.editor;

import java.util.EventListener;

/**
 * Listener interface for VelteraEditor events
 * 
 */
public interface VelteraEditorListener extends EventListener 
{
    public void sourceFormatChanged(VelteraEditorEvent event);
    public void editorSaved(VelteraEditorEvent event); 	    
}
