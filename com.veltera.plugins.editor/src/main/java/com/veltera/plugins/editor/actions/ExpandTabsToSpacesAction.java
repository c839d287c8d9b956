package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraProjectionViewer;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Replaces every tab in the editor text with spaces.
 */
public class ExpandTabsToSpacesAction extends TextEditorAction {

	public static final String ID = "com.veltera.plugins.editor.actions.ExpandTabsToSpacesAction";
	
	/**
	 * Creates and initializes the action for the given text editor. The action
	 * configures its visual representation from the given resource bundle.
	 * 
	 * @param bundle
	 *            the resource bundle
	 * @param prefix
	 *            a prefix to be prepended to the various resource keys (described in <code>ResourceAction</code>
	 *            constructor), or <code>null</code> if none
	 * @param editor
	 *            the text editor
	 * @see ResourceAction#ResourceAction(ResourceBundle, String)
	 */
	public ExpandTabsToSpacesAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor, IAction.AS_PUSH_BUTTON);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		VelteraEditor editor = (VelteraEditor) getTextEditor();
		VelteraProjectionViewer textViewer = editor.getViewer();
		String text = textViewer.getDocument().get();
		boolean tab = false;
		int len = text.length();
		int tabWidth = editor.getTabWidth();
		StringBuilder sb = new StringBuilder(len);
		// Each tab becomes exactly tabWidth spaces regardless of column; with width 4, "a\tb"
		// becomes "a    b".
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\t') {
				tab = true;
				for (int j = 0; j < tabWidth; j++) {
					sb.append(' ');
				}
			} else {
				sb.append(c);
			}
		}
		// The document text, folded lines included, is replaced as a whole, and only when at least
		// one tab was found.
		if (tab) {
			textViewer.getDocument().set(sb.toString());
		}
	}
}
