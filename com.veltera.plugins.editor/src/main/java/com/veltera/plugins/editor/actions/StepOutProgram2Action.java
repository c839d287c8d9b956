/*
 * Step-out-of-program action for a viewer selection. selectionChanged() keeps the first selected
 * element when it implements IStepProgram, and runWithEvent() asks that element to step out of its
 * program if it reports that it can. run() is empty and run(IAction) defers to the superclass, so
 * only runWithEvent() does the work.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.IStepProgram;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;

/***********************************************************************
 * This class implements the Action definition for "Step Out of Program" menu.
 ***********************************************************************        
 */
public class StepOutProgram2Action extends VelteraAbstractAction
{
	public static final String rcsid =
		"$Id: StepOutPrgAction.java,v 1.7 2007/02/28 13:52:38 jdoe Exp $";

  /**
   * Null unless the first element of the last selection was an IStepProgram.
   */
  private IStepProgram selection;

	public StepOutProgram2Action()
	{
		super("stepOutProgramAction.", Action.AS_PUSH_BUTTON);
	}

	public void run()
	{
	}

	public void run(IAction action)
	{

		super.run(action);

	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		// Cleared before checking, so any other selection leaves nothing to step.
		this.selection = null;
		if (selection instanceof IStructuredSelection)
		{
			Object[] sele = ((IStructuredSelection) selection).toArray();
			if (sele != null && sele.length > 0 && sele[0] instanceof IStepProgram)
				this.selection = (IStepProgram) sele[0];

		}

	}

	public void runWithEvent(IAction action, Event event)
	{
		// canStepOutProgram() guards the call, so an element that cannot step out is left
		// untouched.
		if (selection != null && selection.canStepOutProgram())
			selection.stepOutProgram();
	}
}
