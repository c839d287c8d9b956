/*
 * Editor action that opens the declaration of a fragment that callers supply through setSelection
 * before running it. run works through the editor's outline page. It saves and suspends range
 * highlighting, clears the outline selection and then selects the fragment. It then restores
 * highlighting and hands the opening to the outline page's static openDeclaration, passing a
 * stored preference for opening a new editor.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraOutlinePage;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.IsFragment;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.texteditor.TextEditorAction;

public class OpenDeclarationAction extends TextEditorAction {

	/**
	 * Action definition id of the edit open Declaration action <code>
	 * "com.veltera.plugins.editor.actions.OpenDeclarationAction"</code>.
	 */
	public static final String ID = "com.veltera.plugins.editor.actions.OpenDeclarationAction"; //$NON-NLS-1$

	private VelteraEditor editor;

	private IsFragment selection;

	public OpenDeclarationAction(VelteraEditor editor) {
		super(IsresourceBundle.getBundle(), "openDeclarationAction.", editor); //$NON-NLS-1$
		this.editor = editor;
	}

	public void run() {
		// Nothing happens until setSelection has supplied a fragment.
		if (editor != null && selection != null) {
			VelteraOutlinePage outlinePage = (VelteraOutlinePage) editor.getOutlinePage();
			// The current highlight flag is saved so it can be put back after the two selection
			// changes below.
			boolean hlRange = outlinePage.getHighlightEditorRange();
			outlinePage.setHighlightEditorRange(false);
			outlinePage.setSelection(new StructuredSelection());
			// The preference is read on each run, so a changed setting applies without recreating
			// the action.
			boolean openNewEditor = VelteraEditorPlugin
					.getBooleanFromStore("veltera.opendeclaration.neweditor");
			outlinePage.setOpenNewEditor(openNewEditor);
			StructuredSelection outlSel = new StructuredSelection(selection);
			outlinePage.setSelection(outlSel);
			outlinePage.setHighlightEditorRange(hlRange);
			VelteraOutlinePage.openDeclaration(selection, outlSel, editor, openNewEditor, false);
		}
	}

	public IsFragment getSelection() {
		return selection;
	}

	public void setSelection(IsFragment selection) {
		this.selection = selection;
	}
}
