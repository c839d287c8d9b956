package com.veltera.plugins.editor.tests.licws;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives modal dialogs from the UI thread: an action scheduled before the dialog opens runs
 * inside its modal loop, and the dialog is closed afterwards whatever the action did.
 */
final class Dialogs {

	private static Throwable failure;

	private Dialogs() {
	}

	/** Runs action on the next shell that opens; call before the code that opens it. */
	static void onNextShell(Consumer<Shell> action) {
		onNextShell(action, 30000);
	}

	/** The same, giving up when no shell opens within the given time. */
	static void onNextShell(Consumer<Shell> action, long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		List<Shell> before = Arrays.asList(display.getShells());
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			// a poll already scheduled when the time is up leaves the next test's shells alone
			if (System.currentTimeMillis() >= end) {
				return;
			}
			for (Shell shell : display.getShells()) {
				if (!before.contains(shell) && shell.isVisible()) {
					try {
						action.accept(shell);
					} catch (Throwable t) {
						if (failure == null) {
							failure = t;
						}
					} finally {
						if (!shell.isDisposed()) {
							shell.close();
						}
					}
					return;
				}
			}
			display.timerExec(100, poll[0]);
		};
		display.timerExec(100, poll[0]);
	}

	/** Rethrows what failed inside a dialog. */
	static void check() throws Throwable {
		Throwable t = failure;
		failure = null;
		if (t != null) {
			throw t;
		}
	}

	/** Spins the event loop for the given time. */
	static void spin(long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** Presses a button as a click does; a radio button clears the others of its group. */
	static void press(Button b) {
		if ((b.getStyle() & SWT.RADIO) != 0) {
			for (Control c : b.getParent().getChildren()) {
				if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0) {
					((Button) c).setSelection(c == b);
				}
			}
		} else if ((b.getStyle() & SWT.CHECK) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(SWT.Selection, null);
	}
}
