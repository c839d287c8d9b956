/*
 * Check-box editor action, labelled from the resource bundle entries under the given prefix, whose
 * run saves its checked state in the plugin preference store.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class ToggleFoldingAction extends TextEditorAction {
	public ToggleFoldingAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		// TextEditorAction reads its label, tooltip and image from bundle keys that start with the
		// prefix.
		super(bundle,prefix,editor,IAction.AS_CHECK_BOX);
	}

	/**
	 * Only stores the check state in veltera.folding.enabled; nothing here changes the editor's
	 * folding directly.
	 */
	@Override
	public void run() {
		boolean checked = isChecked();
		VelteraEditorPlugin.getDefault().getPreferenceStore().
			setValue("veltera.folding.enabled",checked);
	}
}
