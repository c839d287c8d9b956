/*
 * Asks the active debug target to jump to the line where the selection in the active Veltera
 * editor starts, naming the editor's input; with any other editor, or no debug target, nothing is
 * sent.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class JumpToSelectedLineHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		IEditorPart p = win.getActivePage().getActiveEditor();
		if (p instanceof VelteraEditor) {
			VelteraEditor editor = (VelteraEditor) p;
			VelteraDebugTarget currentDebugTarget = VelteraDebugTarget.getCurrent();			
            String name;
            name = editor.getEditorInput().getName();
            // For a selection that spans several lines, only its first line is used.
            ITextSelection  sel = (ITextSelection) editor.getViewer().getSelection();
            // Selection lines are 0-based and the debugger's are 1-based, so line index 41 sends
            // "jump 42 " plus the input name.
            String commandString = "jump "+(sel.getStartLine() + 1) + " " + name;
			// A null target is checked only here, so the command string is always built first; any
			// result from putCommand is ignored.
			if (currentDebugTarget != null) currentDebugTarget.putCommand(commandString);
		} 
		return null;
	}
}
