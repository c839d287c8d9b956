package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.ResourceBundle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/***********************************************************************
 * This class implements the Action definition that toggles reconciling.
 ***********************************************************************        
 */
public class ToggleReconcilingAction extends TextEditorAction
{
	public final static String rcsid =
		"$Id: ToggleReconcilingAction.java,v 1.1 2008/02/08 16:25:18 jdoe Exp $";
	
	public final static String ID = "com.veltera.plugins.editor.actions.ToggleReconcilingAction";

	/**
	 * Label and tooltip come from the bundle entries under prefix; the style makes it a check box.
	 */
	public ToggleReconcilingAction(ResourceBundle bundle, String prefix, ITextEditor editor)
	{
		super(bundle, prefix, editor, AS_CHECK_BOX);
	}
	
	/**
	 * JFace flips a check box before run(), so isChecked() is already the new value stored in
	 * "veltera.reconciling.enabled".
	 */
	public void run()
	{
		IPreferenceStore preferenceStore = VelteraEditorPlugin.getDefault().getPreferenceStore();
		preferenceStore.setValue("veltera.reconciling.enabled",this.isChecked());
	}
}
