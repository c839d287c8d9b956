/*
 * Checks that the plugin's activator is running in the workbench under its bundle ID, and that its
 * console is registered with the console manager under the name velteRa.
 */
package com.veltera.plugins.editor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.junit.Test;

import com.veltera.plugins.editor.VelteraEditorPlugin;

/** The start: the activator runs inside the workbench and registers the "velteRa" console. */
public class PluginStartTest {

	@Test
	public void activatorStartsAndRegistersTheConsole() {
		VelteraEditorPlugin plugin = VelteraEditorPlugin.getDefault();
		assertNotNull(plugin);
		assertEquals(VelteraEditorPlugin.ID, plugin.getBundle().getSymbolicName());
		IConsole console = plugin.getConsole();
		assertNotNull(console);
		// The console has to be one the console manager holds, not only an object the plugin
		// keeps.
		assertTrue(Arrays.asList(ConsolePlugin.getDefault().getConsoleManager().getConsoles()).contains(console));
		assertEquals("velteRa", console.getName());
	}
}
