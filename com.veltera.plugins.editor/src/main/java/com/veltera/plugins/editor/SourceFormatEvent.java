/*
 * Event whose source is a VelteraEditor, also kept in a typed field so getEditor needs no cast.
 */
package com.veltera.plugins.editor;

import java.util.EventObject;

public class SourceFormatEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private VelteraEditor editor;

	public SourceFormatEvent(VelteraEditor editor) {
		super(editor);
		this.editor = editor;
	}

	public VelteraEditor getEditor() {
		return editor;
	}

}
