/*
 * Toggles a line breakpoint on the line where the mouse was last pressed in the active editor. The
 * editor is taken directly or through its adapter, the text of that line is read from its
 * document, and the project's compiler and compiler tokens decide whether the line can carry a
 * breakpoint before the toggle is asked for; a core failure is shown in an error dialog.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleBreakpointHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		VelteraEditor ised;
		if (editor instanceof VelteraEditor) {
			ised = (VelteraEditor) editor;
		} else {
			// Falls back to the adapter when the active part only wraps an VelteraEditor.
			ised = editor.getAdapter(VelteraEditor.class);
		}
		if (ised != null) {
			int lastMouseDownLine = ised.getLastMouseDownLine();
			IDocument doc = ised.getViewer().getDocument();
			// Stays empty when the line lookup throws BadLocationException, and that empty text
			// still goes to the check below.
			String line = "";
			try {
				line = doc.get(doc.getLineOffset(lastMouseDownLine), doc
				        .getLineLength(lastMouseDownLine));
			} catch (BadLocationException exc) {
			}
			ICompiler compiler = Factory.getCompiler(ised.getProject());
			CompilerTokens ctok = Factory.getCompilerTokens(ised.getProject());
			if (VelteraDebugTarget.canToggleLineBreakpoints(compiler,
			        ctok, line)) {
				try {
					VelteraDebugTarget.toggleLineBreakpoints(editor,
					        lastMouseDownLine);
				} catch (CoreException exc) {
					// Shows the exception's status to the user in the active shell.
					ErrorDialog.openError(HandlerUtil.getActiveShell(event), null, null, exc.getStatus());
				}
			}
		}
		return null;
	}

}
