/*
 * Push-button action that sends an unmonitor command with the -a option to the current debug
 * target, and does nothing when there is no current target.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.jface.action.Action;

public class RemoveAllMonAction extends VelteraAbstractAction{
	public RemoveAllMonAction() {
		super("removeAllMonitorsAction.", Action.AS_PUSH_BUTTON);
	}
	public void run() {
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		if (target!=null)
			target.putCommand("unmonitor -a");
	}
}
