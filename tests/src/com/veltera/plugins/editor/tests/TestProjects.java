package com.veltera.plugins.editor.tests;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import com.veltera.plugins.editor.util.PluginUtilities;

/**
 * Fixtures shared by the tests: a project with the velteRa natures, files in it; the controls of a
 * window; the event loop run until a condition holds.
 */
public final class TestProjects {

	private TestProjects() {
	}

	/** A new open project with the velteRa natures (as the new-project wizard sets them). */
	public static IProject velteraProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { PluginUtilities.VELTERA_NATURE_ID, PluginUtilities.VELTERA_NATURE_EXT_ID });
		project.setDescription(description, null);
		return project;
	}

	private static void folder(IContainer container) throws CoreException {
		if (container instanceof IFolder && !container.exists()) {
			folder(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/** Writes a file, creating its folders. */
	public static IFile file(IContainer container, String path, String contents) throws CoreException {
		IFile file = container.getFile(new org.eclipse.core.runtime.Path(path));
		folder(file.getParent());
		ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.ISO_8859_1));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	/** The controls of a type under a control (itself included), depth first. */
	public static <T extends Control> List<T> controls(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(controls(child, type));
			}
		}
		return found;
	}

	/** The button with the given text, mnemonic left out. */
	public static Button button(Composite parent, String text) {
		for (Button b : controls(parent, Button.class)) {
			if (text.equals(b.getText().replace("&", ""))) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Runs the event loop until the condition holds; fails when it does not within the seconds. */
	public static void waitFor(int seconds, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** A loopback port that no one listens on now. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs the events waiting in the display's queue. */
	public static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
		}
	}
}
