/*
 * Sends a run-to-line command to the current debug target for the line where the text selection
 * starts in the active veltera editor.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class RunToSelectedLineHandler extends AbstractHandler {
	
	public RunToSelectedLineHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget id = VelteraDebugTarget.getCurrent();
		IEditorPart part = HandlerUtil.getActiveEditor(event);
		if (part instanceof VelteraEditor) {
			VelteraEditor iePart = (VelteraEditor) part;
			TextSelection sel = (TextSelection)iePart.getSelectionProvider().getSelection();
			if (id != null && sel != null) {
				// Document lines are 0-based and the command is 1-based, so a selection starting
				// on the third line of an editor input named P sends "to 3 P".
				id.putCommand("to" + " "+(sel.getStartLine()+1)+" "+(iePart.getEditorInput().getName()));
			}
		}
		return null;
	}

}
