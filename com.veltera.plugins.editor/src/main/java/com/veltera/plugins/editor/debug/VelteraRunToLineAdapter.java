package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.VelteraEditor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class VelteraRunToLineAdapter implements IRunToLineTarget {


	/**
	 * Enabled only for a suspended Veltera debug element.
	 */
	public boolean canRunToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target) {
		return (target instanceof VelteraDebugElement) && target.isSuspended();
	}

	public void runToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target) throws CoreException {
		if (selection instanceof ITextSelection) {
			VelteraDebugElement debugElement = (VelteraDebugElement)target;
			VelteraEditor editor = (VelteraEditor)part;
			ITextSelection textSelection = (ITextSelection)selection;
			// Selection lines are 0-based, so line 9 of file MAIN.cbl gives "to 10 MAIN.cbl". This
			// assumes the part is an VelteraEditor.
			String cmd = "to "+ (textSelection.getStartLine() + 1)+" "+ editor.getEditorInput().getName();
			((VelteraDebugTarget)debugElement.getDebugTarget()).putCommand(cmd);
		}
	}

}
