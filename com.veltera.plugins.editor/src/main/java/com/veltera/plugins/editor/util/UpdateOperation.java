package com.veltera.plugins.editor.util;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * The class UpdateOperation is the representation of Update operation.
 */
public class UpdateOperation {
	
	private IProgressMonitor monitor;
	private boolean deferred;
	private IRunnableWithProgress runnable;
	private Shell shell;

	/**
	 * Constructor for UpdateOperation class.
	 */
	public UpdateOperation(IRunnableWithProgress runnable, Shell shell, IProgressMonitor monitor) {
		this.shell = shell;
		this.runnable = runnable;
		this.monitor = monitor;
	}

	/**
	 * Method execute runs the runnable, inside a progress dialog when deferred,
	 * otherwise with the given monitor.
	 */
	public final void execute() {
		if (deferred) {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			try {
				// fork and cancelable are false, so the runnable runs on the calling thread with
				// no cancel button. It gets the dialog's monitor rather than the stored one.
				dialog.run(false, false, (IProgressMonitor monitor) -> {
					try {
						runnable.run(monitor);
					} catch (InterruptedException e) {
						throw e;
					} catch (InvocationTargetException e) {
						throw e;
					}
				});
			} catch (InterruptedException e) {
				throw new OperationCanceledException();
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
		} else {
			// In both branches InterruptedException, the runnable's cancel signal, is reported as
			// cancellation, and InvocationTargetException is rethrown unchecked with its cause.
			try {
				runnable.run(monitor);
			} catch (InterruptedException e) {
				throw new OperationCanceledException();
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
		}
	}

	/**
	 * Method setDeferred set the deferred option.
	 */
	public void setDeferred() {
		// Deferred mode cannot be turned off again.
		deferred = true;
	}
}
