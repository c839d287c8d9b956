package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;

import java.util.ResourceBundle;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.ResourceAction;

/**
 * Abstract action which has an Veltera Editor and leaves
 * update() to subclasses.
 * 
 */
public abstract class VelteraEditorAction extends ResourceAction implements IUpdate {
	
	/** The Veltera editor */
	private VelteraEditor editor;

	/**
	 * Constructor for VelteraEditorAction.
	 * @param bundle
	 * @param prefix
	 * @param style
	 */
	public VelteraEditorAction(ResourceBundle bundle, String prefix, int style, VelteraEditor editor) 
	{
		// The prefix selects this action's label and related keys in the bundle.
		super(bundle, prefix, style);
		this.editor = editor;
	}

	/**
	 * Returns the Veltera editor this action works on.
	 * 
	 * @return the Veltera editor this action works on
	 */
	public VelteraEditor getVelteraEditor() 
	{
		return editor;
	}

	/**
	 * Sets the Veltera editor.
	 * 
	 * @param editor the Veltera editor
	 */
	public void setVelteraEditor(VelteraEditor editor) 
	{
		// May be null. In that case getSelection() cannot be used.
		this.editor = editor;
	}

	/** Retrieves the current selection from this action's editor. */
	public final TextSelection getSelection() {
		// Requires a non-null editor whose selection provider yields a TextSelection, or the cast
		// fails.
		return (TextSelection) editor.getSelectionProvider().getSelection();
	}
}
