package com.veltera.plugins.editor.actions;

import org.eclipse.jface.action.Action;

/**
 * An action whose run() executes the given code, for menu items built on the fly.
 */
public class VelteraBaseAction extends Action {

	private Runnable runnable;

	public VelteraBaseAction(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * The style is one of the IAction.AS_* constants.
	 */
	public VelteraBaseAction(String text, int style, Runnable runnable) {
		super(text, style);
		this.runnable = runnable;
	}

	@Override
	public void run() {
		runnable.run();
	}
}
