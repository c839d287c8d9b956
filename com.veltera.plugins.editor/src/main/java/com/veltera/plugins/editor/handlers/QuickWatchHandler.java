/*
 * Opens a quick-watch dialog in the active VelteraEditor while a debug target is current. The line
 * under the caret is scanned for words, and each word is sent to the debug target as a display
 * command. Names the debugger resolves are passed to the dialog, together with the selected text
 * and, for debuggers that support it, the current module name.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.IDebuggerExtension7;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.QuickWatchDialog;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class QuickWatchHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart part = HandlerUtil.getActiveEditor(event);
		if (part instanceof VelteraEditor && VelteraDebugTarget.getCurrent() != null) {
			VelteraEditor editor = (VelteraEditor) part;
			IDocument doc = editor.getViewer().getDocument();
			int off = editor.getViewer().getTextWidget().getCaretOffset();
			String line = null;
			int lineOff = -1;
			try {
				IRegion rn = doc.getLineInformation(doc.getLineOfOffset(off));
				line = doc.get(rn.getOffset(), rn.getLength());
			} catch (BadLocationException e1) {
			}
			String[] localVars = null;
			if (line != null) {
				localVars = getItemsToAdd(line);
			}
			TextSelection selection = (TextSelection) editor
					.getSelectionProvider().getSelection();


			IDebugger debugger = Factory.getDebugger(editor.getProject());
			String modName = null;
			// The module name is looked up only for debuggers implementing IDebuggerExtension7;
			// for any other debugger it stays null.
			if (debugger instanceof IDebuggerExtension7)
				modName = VelteraDebugTarget.getCurrent().getCurrentModuleName();

			QuickWatchDialog diag = new QuickWatchDialog(editor.getEditorSite()
					.getShell(), selection.getText(), modName, localVars, debugger);
			diag.open();

		}
		return null;
	}

	private String[] getItemsToAdd(String line) {
		List<String> vars = new ArrayList<String>();

		for (int i = 0; i < line.length(); i++) {
			// Characters in this set are treated as separators and never start a word lookup.
			if (" =():\".,".indexOf(line.charAt(i)) == -1) {
				String word = PluginUtilities.findVariableName(line, i,
						false);
				if (word == null)
					continue;
				word = word.trim();
				if (checkWord(word)) {
					// Advances i by the word's length, and the loop's own increment adds one more,
					// before the next character is examined.
					i += word.length();
					IDebugResponse resp = displayVar(word);
					if (resp != null
							&& resp.getReturnCode() == 0) {
						// A return code of 0 marks a successful display. Inserting at index 0
						// reverses the order of discovery: if A is found first and then B, the
						// array is B, A.
						vars.add(0, resp.getVarName());
					}
				}
			}
		}
		String[] ret = new String[vars.size()];
		vars.toArray(ret);
		return ret;

	}

	private IDebugResponse displayVar(String word) {
		if (word != null && word.length() > 0) {
			return VelteraDebugTarget.getCurrent().processCommand(
					"display " + word);
		}
		return null;
	}

	/**
	 * Accepts a word only if it contains at least one letter or digit, so tokens made only of
	 * punctuation are never sent as display commands.
	 */
	private static boolean checkWord(String w) {
		int len = w.length();
		if (len == 0)
			return false;
		for (int i = 0; i < len; i++) {
			char ch = w.charAt(i);
			if (Character.isLetter(ch) || Character.isDigit(ch))
				return true;
		}
		return false;
	}

}
