/*
 * Removes the variable selected in the debug views from its debug target, acting only on the first
 * element of a non-empty structured selection.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraVariable;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class RemoveVariableHandler extends AbstractHandler {

	public RemoveVariableHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sSel = (IStructuredSelection) selection;
			// With several variables selected only the first one is removed; other element types
			// are ignored.
			if (!sSel.isEmpty() && sSel.getFirstElement() instanceof VelteraVariable) {
				VelteraVariable variable = (VelteraVariable) sSel
						.getFirstElement();
				// The cast assumes the variable's debug target is a VelteraDebugTarget; any
				// exception from the cast or from the removal is caught below.
				try {
					((VelteraDebugTarget)variable.getDebugTarget()).removeVariable(variable);
				} catch (Exception e) {
					// A target that is not an VelteraDebugTarget is only printed.
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
