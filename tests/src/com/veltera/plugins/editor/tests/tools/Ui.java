package com.veltera.plugins.editor.tests.tools;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.handlers.IHandlerService;

import com.veltera.plugins.editor.tests.TestProjects;

/** Drives the tools' commands: answers the dialogs they open and waits for the launches they start. */
final class Ui {
	static final String CMD = "com.veltera.plugins.editor.commands.";

	private Ui() {
	}

	/**
	 * Answers the next dialogs that open, in turn, each once it is open; the flag is set when all
	 * are answered.
	 */
	@SafeVarargs
	static boolean[] answer(Consumer<Shell>... steps) {
		Display d = Display.getCurrent();
		boolean[] done = new boolean[1];
		Set<Shell> seen = new HashSet<>(Arrays.asList(d.getShells()));
		int[] next = new int[1];
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell s : d.getShells()) {
				if (s.isVisible() && s.getData() instanceof Dialog && seen.add(s)) {
					steps[next[0]++].accept(s);
					break;
				}
			}
			if (next[0] < steps.length) {
				d.timerExec(100, poll[0]);
			} else {
				done[0] = true;
			}
		};
		d.timerExec(100, poll[0]);
		return done;
	}

	/** Executes the command while the steps answer its dialogs, and waits until they are answered. */
	@SafeVarargs
	static void execute(String id, Consumer<Shell>... steps) throws Exception {
		boolean[] done = answer(steps);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
		waitFor(() -> done[0] ? done : null);
	}

	/**
	 * Runs the command and returns the console of the launch it starts once the launch has ended
	 * and the console shows the expected text.
	 */
	@SafeVarargs
	static String run(String id, String expected, Consumer<Shell>... steps) throws Exception {
		ILaunch launch = started(() -> execute(id, steps));
		waitFor(() -> launch.isTerminated() ? launch : null);
		return console(launch, expected);
	}

	static String console(ILaunch launch, String expected) throws Exception {
		IDocument doc = ((TextConsole) DebugUITools.getConsole(launch.getProcesses()[0])).getDocument();
		try {
			waitFor(() -> doc.get().contains(expected) ? doc : null);
		} catch (AssertionError e) {
			assertEquals(expected, doc.get());
		}
		return doc.get();
	}

	interface Action {
		void run() throws Exception;
	}

	/** The launch that the action adds to the launch manager. */
	static ILaunch started(Action action) throws Exception {
		List<ILaunch> before = Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches());
		action.run();
		return waitFor(() -> Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches())
				.filter(l -> !before.contains(l) && l.getProcesses().length > 0).findFirst().orElse(null));
	}

	/** Runs the event loop until the condition answers a value, for at most 30 seconds. */
	static <T> T waitFor(Supplier<T> condition) {
		AtomicReference<T> value = new AtomicReference<>();
		TestProjects.waitFor(30, () -> {
			value.set(condition.get());
			return value.get() != null;
		});
		return value.get();
	}

	/** The first text field of the group with the label (a resource group's workspace field). */
	static void text(Shell s, String group, String value) {
		Group g = TestProjects.controls(s, Group.class).stream().filter(x -> x.getText().equals(group)).findFirst().get();
		TestProjects.controls(g, Text.class).get(0).setText(value);
	}

	/** Selects a radio button (unselecting its siblings) or toggles a check box, as a click does. */
	static void click(Shell s, String label) {
		Button b = TestProjects.controls(s, Button.class).stream().filter(x -> x.getText().equals(label)).findFirst().get();
		if ((b.getStyle() & SWT.RADIO) != 0) {
			Arrays.stream(b.getParent().getChildren()).filter(x -> x instanceof Button && (x.getStyle() & SWT.RADIO) != 0)
					.forEach(x -> ((Button) x).setSelection(false));
			b.setSelection(true);
		} else {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(SWT.Selection, null);
	}

	static void press(Shell s, int buttonId) {
		TestProjects.controls(s, Button.class).stream().filter(b -> Integer.valueOf(buttonId).equals(b.getData())).findFirst().get()
				.notifyListeners(SWT.Selection, null);
	}

	static void ok(Shell s) {
		press(s, IDialogConstants.OK_ID);
	}
}
