/*
 * Base for actions that apply only while the current debug target is suspended. It registers with
 * the platform's debug event listeners in its constructor and unregisters in dispose(). init(),
 * selectionChanged() and handleDebugEvents() each recompute one condition, a current target that
 * is neither terminated nor running, and set the proxy's enabled state from it. runWithEvent()
 * forwards to run().
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.VelteraDebugElement;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;

/**
 * Common superclass for variable related actions.<br>
 * When a last VelteraDebugTaget is terminate this action listen and 
 * enable/disable the proxy.
 */
public abstract class VariableAction extends VelteraAbstractAction implements IDebugEventSetListener 
{

	public static final String rcsid =
		"$Id: VariableAction.java,v 1.2 2007/02/28 13:52:38 jdoe Exp $";

	public VariableAction(String prefix, int style) {
		super(prefix, style);
		// Registration happens at construction, so dispose() must be called to remove the
		// listener; until then DebugPlugin keeps a reference to this action.
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * Unregisters this action as debug event listener.
	 */
	public void dispose() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	public void init(IAction action) {
		super.init(action);
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		boolean iss =
			target != null && !target.isTerminated() && target.isSuspended();

		// For example, a terminated target gives false even if isSuspended() reports true, so the
		// action stays disabled.
		proxy.setEnabled(iss);
	}

	/**
	 * An event has occurred.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		// An empty batch is ignored; otherwise only the first event's source decides whether to
		// refresh.
		if (events.length == 0) {
			return;
		}
		// Any VelteraDebugElement source triggers the refresh, and the state is read from the
		// current target rather than from the event source.
		if (events[0].getSource() instanceof VelteraDebugElement) {
			VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
			boolean iss =
				target != null && !target.isTerminated() && target.isSuspended();

			proxy.setEnabled(iss);
		}
	}

	/**
	 * The selection itself is ignored; a selection change is only another point at which the
	 * enabled state is refreshed.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		boolean iss =
			target != null && !target.isTerminated() && target.isSuspended();

		proxy.setEnabled(iss);
	}

	public void runWithEvent(IAction action, Event event) {
		run();
	}

}
