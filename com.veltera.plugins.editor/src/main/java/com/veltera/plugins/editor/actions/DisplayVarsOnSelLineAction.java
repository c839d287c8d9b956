/*
 * Shows, in a message box, the debugger value of a variable on the caret line of the active
 * Veltera editor. Each run resumes scanning the line where the previous run stopped, so repeated
 * runs on the same line step through its variables one at a time, while moving the caret to
 * another line restarts at the beginning. The resume position is kept per editor in lastPosTable,
 * keyed by the editor's hash code. Each candidate word is sent as a display command, and the first
 * with a return code of 0 is shown.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.debugger.DebugResponse;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.SwtWorker;

import java.util.Hashtable;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class DisplayVarsOnSelLineAction
  extends VariableAction
  implements IWorkbenchWindowActionDelegate
{

	private IWorkbenchWindow window;
    /**
     * Maps an editor's hash code to its LinePosCouple; entries are never removed.
     */
    private Hashtable lastPosTable = new Hashtable();
    
	/**
	 * Holds the line last scanned and the character index where the next scan starts.
	 */
	private static class LinePosCouple {
	    int lineNumber;
	    int lastPosForVarSearch;
	}
    
	public DisplayVarsOnSelLineAction() {
		super("displayVarsOnSelLineAction.", 1);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void run() {

		String lineText = null;
		int lineNumber = -1;

		// Uses the window from init, or the active workbench window when init has not run.
		IWorkbenchWindow w = window != null ? window : PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        
		IWorkbenchPage ap = w.getActivePage();
		IEditorPart ae = ap.getActiveEditor();
		if (ae instanceof VelteraEditor) {
			VelteraEditor ied = (VelteraEditor) ae;
			IDocument doc = ied.getViewer().getDocument();
			StyledText stt = ied.getViewer().getTextWidget();
			int caretPos = stt.getCaretOffset();
			try {
				lineNumber = doc.getLineOfOffset( caretPos );
				IRegion region = doc.getLineInformation( lineNumber );
				lineText = doc.get( region.getOffset(), region.getLength() );
			} catch( BadLocationException ble ) {
			}
			if (lineText != null) {
				LinePosCouple couple = (LinePosCouple)lastPosTable.get(new Integer(ied.hashCode()));
				if (couple != null) {
					// A different line resets the start position to 0; the same line resumes where
					// the last run ended.
					if (couple.lineNumber != lineNumber) {
						couple.lineNumber = lineNumber;
						couple.lastPosForVarSearch = 0;  
					}
				} else {
					couple = new LinePosCouple();
					couple.lineNumber = lineNumber;
					couple.lastPosForVarSearch = 0;
					lastPosTable.put(new Integer(ied.hashCode()), couple);
				}
				
				displayVarsOnSelLine(lineText, couple);
			}
		}

	}
	
	private void displayVarsOnSelLine(String lineText, LinePosCouple couple) {
		String varName = null;
		// A scan that starts at 0 reports no variable at the end of the line. One that starts
		// later wraps to 0 once and sets firstRun, so reaching the end a second time reports no
		// variable. An empty line reports at once.
		boolean firstRun = couple.lastPosForVarSearch == 0;
		while(true) {
			if (couple.lastPosForVarSearch >= lineText.length()) {
				couple.lastPosForVarSearch = 0;
				if (firstRun) {
					outputResult(IsresourceBundle.getString("no_var_found_msg"));
					return;
				}
				firstRun = true;
			} 
			// Space, '=', '(', ')', ':', the double quote, period and comma are skipped one
			// character at a time.
			if (!(" =():\".,".indexOf(lineText.charAt(couple.lastPosForVarSearch)) != -1))  
			{
				varName = PluginUtilities.findVariableName(lineText,couple.lastPosForVarSearch, false);
	
				// A null name ends the scan with no message.
				if (varName == null) {
					break;
				}
				varName = varName.trim();
				if (checkWord(varName)) {
					// After a successful display the position sits just past the name, so the next
					// run continues with the following word; after a failed one it moves past the
					// name and one more character.
					couple.lastPosForVarSearch = couple.lastPosForVarSearch + varName.length();
	
					DebugResponse value = displayVar(varName);
					if (value != null && value.getReturnCode() == 0)
					{
						outputResult(value.getVarName() + " = " + value.getVarValue()); //e.g. B00 = 15
						return;
					} else {
						couple.lastPosForVarSearch = couple.lastPosForVarSearch + 1;
					}
				} else {
					couple.lastPosForVarSearch = couple.lastPosForVarSearch + 1;
				}
			} else {
				couple.lastPosForVarSearch = couple.lastPosForVarSearch + 1;
			}
		}
	}
    
    /**
     * Accepts a word with at least one letter or digit anywhere in it; an empty word is rejected.
     */
    private static boolean checkWord(String varName) {
    	int l = varName.length();
    	if (l == 0)
    		return false;
		boolean hasLetters = false;
		for (int i = 0; i < l; i++) {
			char c = varName.charAt(i);
			if (Character.isLetter(c) || Character.isDigit(c)) {
				hasLetters = true;
				break;
			}
		}
		return hasLetters;
    }
    
    private void outputResult(final String message) {
		// The message box is built inside an SwtWorker launch rather than directly by the caller.
		new SwtWorker(false) {
			public void launch() {
				Shell s = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				MessageBox mb = new MessageBox(s, SWT.OK);
				mb.setMessage(message);
				mb.open();
			}
		}.start();
    }

	/**
	 * Runs the display command through processCommand and returns its response; returns null for
	 * an empty name or when no debug session is active.
	 */
	private DebugResponse displayVar(String varName) {
		DebugResponse value = null;
        if (varName != null && varName.length() > 0 && VelteraDebugTarget.getCurrent() != null) {
        	value = (DebugResponse) VelteraDebugTarget.getCurrent().processCommand("display " + varName); 
        }
        return value;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegateWithEvent#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		run();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		// Stored so run uses the window this delegate was attached to.
		this.window = window;
	}
}
