/*
 * Shows the debugger value of one variable from the caret's line in a message box, and repeated
 * runs on the same line cycle through that line's variables. execute reads the caret line's text
 * and keeps a LinePosCouple for each editor, holding the line number and a scan offset.
 * displayVarsOnSelLine moves that offset past delimiters and unusable words, asks the current
 * debug target to display each candidate, and stops at the first success. Because the offset is
 * kept after a success, the next run resumes after the variable just shown.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.Hashtable;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class DisplayVariablesOnSelectedLineHandler extends AbstractHandler {
	/**
	 * Maps an editor's hashCode to its LinePosCouple, so each editor keeps its own scan position
	 * between invocations.
	 */
	private Hashtable lastPosTable = new Hashtable();

    private static class LinePosCouple {
    	int lineNumber;
    	int lastPosForVarSearch;
    }
    
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		IEditorPart p = win.getActivePage().getActiveEditor();
		Shell shell = HandlerUtil.getActiveShell(event);
		// Nothing happens unless the active editor is a VelteraEditor and a debug session is
		// current.
		if (p instanceof VelteraEditor && VelteraDebugTarget.getCurrent() != null) {
			VelteraEditor editor = (VelteraEditor) p;
			IDocument doc = editor.getViewer().getDocument();
			int cursorPos = editor.getViewer().getTextWidget().getCaretOffset();
			int currentLine = -1;
			String text = null;
			try {
				currentLine = doc.getLineOfOffset(cursorPos);
				IRegion reg = doc.getLineInformation(currentLine);
				text = doc.get(reg.getOffset(), reg.getLength());
			} catch (BadLocationException ex) {
			}
			// text stays null when the caret offset cannot be resolved to a line, and then the
			// command does nothing.
			if (text != null) {
				LinePosCouple couple = (LinePosCouple) lastPosTable.get(editor.hashCode());
				if (couple != null) {
					// Moving to another line restarts the scan at offset 0, while staying on the
					// same line keeps the previous offset so the cycle continues.
					if (couple.lineNumber != currentLine) {
						couple.lineNumber = currentLine;
						couple.lastPosForVarSearch = 0;
					}
				} else {
					couple = new LinePosCouple();
					couple.lineNumber = currentLine;
					couple.lastPosForVarSearch = 0;
					lastPosTable.put(editor.hashCode(), couple);
				}
				displayVarsOnSelLine(text, couple, shell);
			}
		}
		return null;
	}

	private void displayVarsOnSelLine(String text, LinePosCouple couple, Shell shell) {
		// Records whether this scan began at offset 0. In that case one full pass without a hit
		// reports that no variables were found. A scan that starts mid-line wraps to 0 once and
		// reports only when it reaches the end of the line a second time.
		boolean startFromBegin = couple.lastPosForVarSearch == 0;
		while (true) {
			if (couple.lastPosForVarSearch >= text.length()) {
				couple.lastPosForVarSearch = 0;
				if (startFromBegin) {
					// riga senza var
					outputResult(IsresourceBundle.getString("no_var_found_msg"), shell);
					break;
				}
				startFromBegin = true;
			}
			if (" =():\".,".indexOf(text.charAt(couple.lastPosForVarSearch)) != -1) {
				couple.lastPosForVarSearch++;
				continue;
			}
			String var = PluginUtilities.findVariableName(text, couple.lastPosForVarSearch, false);
			if (var == null) {
				// in 'text' e' rimasto un apice non accoppiato: 
				// ignora e vai a capo
				break;
			}
			var = var.trim();
			if (!checkWord(var)) {
				// var soltanto "-" o "*": ignorare 
				couple.lastPosForVarSearch++;
				continue;
			}
			// Moves past the word so the next run continues after it. For example, a word "AB"
			// found at offset 4 leaves the offset at 6.
			couple.lastPosForVarSearch += var.length();
			IDebugResponse resp = displayVar(var);
			if (resp != null && resp.getReturnCode() == 0) {
				String value = resp.getVarName() + " = " + resp.getVarValue(); 
				outputResult(value, shell);
				break;
			}
			// A failed display skips one more character and then tries the next candidate.
			couple.lastPosForVarSearch++;
		}
	}

	/**
	 * Accepts a word only if it holds at least one letter or digit, so an empty word is rejected.
	 */
	private static boolean checkWord(String s) {
		int ll = s.length();
		if (ll == 0) {
			return false;
		}
		for (int i = 0; i < ll; i++) {
			char ch = s.charAt(i);
			if (Character.isLetter(ch)
				|| Character.isDigit(ch)) {
				return true;
			}
		}
		return false;
	}

	private void outputResult(String message, final Shell shell) {
		// The message box opens later on the UI thread through asyncExec.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				final MessageBox dialog = new MessageBox(shell, SWT.OK);
				dialog.setMessage(message);
				dialog.open();
			}
		});
	}	

	/**
	 * Sends "display <name>" to the current debug target and returns its response, or returns null
	 * for a null or empty name.
	 */
	private IDebugResponse displayVar(String varName) {
		IDebugResponse resp = null;
		if (varName != null && varName.length() > 0) {
			String commandString = "display " + varName;
			VelteraDebugTarget currentDebugTarget = VelteraDebugTarget.getCurrent();			
			resp = currentDebugTarget.processCommand(commandString);
		}
		return resp;
	}
}
