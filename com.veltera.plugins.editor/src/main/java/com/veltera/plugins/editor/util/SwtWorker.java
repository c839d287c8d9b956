/*
 * Runs the subclass's launch on the SWT display thread. It either blocks the caller with syncExec
 * or queues the work with asyncExec, as chosen in the constructor.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.swt.widgets.Display;

public abstract class SwtWorker implements Runnable {

	private boolean wait;

	public SwtWorker(boolean wait) {
		this.wait = wait;
	}

	public void start() {
		try {
			if (wait)
				Display.getDefault().syncExec(this);
			else
				Display.getDefault().asyncExec(this);
		} catch (Exception e) {}
	}

	public void run() {
		launch();
	}
	
	public abstract void launch();

}
