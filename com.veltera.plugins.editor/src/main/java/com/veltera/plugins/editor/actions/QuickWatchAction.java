/*
 * Opens a quick-watch dialog for the selected text, offered together with the variables found on
 * the caret's line. run reads that line from the document, and getItemsToAdd splits it into
 * candidate names and asks the current debug target to display each one, keeping those answered
 * with return code 0. update enables the action only while a target exists and is suspended, and
 * run calls the target without checking it.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.debugger.DebugResponse;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.QuickWatchDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.custom.StyledText;

/**
 * Debug Action to perform the quick watch.
 * 
 */
public class QuickWatchAction extends VelteraEditorAction 
{
	public static final String ID = "com.veltera.plugins.editor.actions.QuickWatchAction";

	/**
	 * Constructor for QuickWatchAction.
	 * 
	 * @param editor the Veltera editor
	 */
	public QuickWatchAction(VelteraEditor editor) 
	{
		super(IsresourceBundle.getBundle(), "quickWatchAction.", IAction.AS_PUSH_BUTTON, editor);
	}

	/*
	 * @see IUpdate#update()
	 */
	public void update() 
	{
		setEnabled(VelteraDebugTarget.getCurrent() != null
				&& VelteraDebugTarget.getCurrent().isSuspended());
	}

	/*
	 * @see IAction#run()
	 */
	public void run() 
	{
		/* Retrieve the line of code from the Document. */
		VelteraEditor velteraEditor = getVelteraEditor();
		IDocument doc = velteraEditor.getViewer().getDocument();
		StyledText text = velteraEditor.getViewer().getTextWidget();
		int offset = text.getCaretOffset();

		String line = null;
		int lineNumber = -1;
		
		try {
			// If the offset lies outside the document, the BadLocationException leaves line null
			// and the dialog gets a null variable list.
			lineNumber = doc.getLineOfOffset(offset);
			IRegion region = doc.getLineInformation(lineNumber);
			line = doc.get(region.getOffset(), region.getLength());			
		} catch (BadLocationException e) { }	

		String variables[] = null;
		
		if(line != null) {
			variables = getItemsToAdd(line);
		}
		
		TextSelection selection = getSelection();
		
		QuickWatchDialog dlg = new QuickWatchDialog(velteraEditor.getEditorSite().getShell(), 
				selection.getText(), null, variables, VelteraDebugTarget.getCurrent().getDebugger());
		
		dlg.open();
	}

	private String[] getItemsToAdd(String line) {
		ArrayList varlist = new ArrayList();
		for(int i = 0; i < line.length(); i++) {
			// Delimiter characters never start a name; every other position is handed to
			// findVariableName.
			if(" =():\".,".indexOf(line.charAt(i)) == -1) {
				String varname = PluginUtilities.findVariableName(line, i, false);
				varname = (varname != null ? varname.trim() : null);

				if(varname != null && checkWord(varname)) {
					// Skips past the name, and the loop's own increment skips one more character:
					// a name "ab" found at i = 0 sets i to 2, so scanning resumes at 3.
					i += varname.length();
					DebugResponse response = displayVar(varname);

					// False if varname is not a variable
					if(response != null && response.getReturnCode() == 0) {
						// Inserting at index 0 lists the variables in reverse order of their
						// appearance in the line.
						varlist.add(0, response.getVarName());
					}
				}
			}
		}

		String result[] = new String[varlist.size()];
		varlist.toArray(result);
		return result;
	}

	private DebugResponse displayVar(String varname) {
		if(varname != null && varname.length() > 0) {
			return (DebugResponse) VelteraDebugTarget.getCurrent().processCommand("display " + varname);
		} else {
			return null;
		}
	}

	/**
	 * Accepts a word containing at least one letter or digit, so "." is rejected and "a."
	 * accepted; an empty word is rejected.
	 */
	private static boolean checkWord(String word) {
		int len = word.length();
		if(len == 0) return false;

		for(int i = 0; i < len; i++) {
			char c = word.charAt(i);
			if(Character.isLetter(c) || Character.isDigit(c)) {
				return true;
			}
		}

		return false;
	}
}
