package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraThread;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;

/***********************************************************************
 * Represents an action that is targeted at a single thread in the Launch
 * view.
 ***********************************************************************        
 */
public class SwitchThreadAction extends VelteraAbstractAction
{
	public static final String rcsid =
		"$Id: SwitchThreadAction.java,v 1.1 2007/02/02 16:14:29 jdoe Exp $";

	private VelteraThread selection;

	public SwitchThreadAction()
	{
		super("switchThreadAction.", Action.AS_PUSH_BUTTON);
	}

	/**
	 * Only the first element counts; any other selection clears the stored thread.
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		this.selection = null;
		if (selection instanceof IStructuredSelection)
		{
			Object[] sele = ((IStructuredSelection) selection).toArray();
			if (sele != null && sele.length > 0 && sele[0] instanceof VelteraThread)
				this.selection = (VelteraThread) sele[0];
		}

	}

	/**
	 * Sends "thread <name>" to the target owning the selected thread, e.g. "thread 2". The owning
	 * target must be an VelteraDebugTarget. If the thread name cannot be read, nothing is sent.
	 */
	public void run()
	{
		try
		{
			if (selection != null)
			((VelteraDebugTarget)selection.getDebugTarget()).putCommand("thread " + selection.getName());

		}
		catch (DebugException e)
		{
		}
	}

	public void runWithEvent(IAction action, Event event)
	{
		run();
	}
}
