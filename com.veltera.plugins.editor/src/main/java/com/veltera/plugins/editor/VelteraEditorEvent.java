/*
 * Event object handed to VelteraEditorListener callbacks; the editor is the event source and is
 * also kept for typed access.
 */
package com.veltera.plugins.editor;

import java.util.EventObject;

public class VelteraEditorEvent extends EventObject 
{
    private static final long serialVersionUID = 1L;
    private VelteraEditor editor;
    
    public VelteraEditorEvent(VelteraEditor editor) {
	super(editor);
	this.editor=editor;
    }

    public VelteraEditor getEditor() {
        return editor;
    }	       
 }
