/*
 * Tests the tip-of-the-day dialog, its preference page and the documentation preference page by
 * working their real SWT controls. A dialog that takes over the UI thread is handled by a callback
 * given to Dialogs.onNextShell before the call that opens it, and Dialogs.check is called once
 * that call returns. Both tests share the plugin's preference store, and the keys they change are
 * set back to their defaults after each test.
 */
package com.veltera.plugins.editor.tests.licws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.tipoftheday.TipOfTheDayDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

/** The tip of the day with its preference page, the documentation setting. */
public class TipAndDocTest {

	/**
	 * Shared by both tests and by the cleanup method, which resets the keys the pages write into
	 * it.
	 */
	private final IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();

	/**
	 * Sets the show-tip, remember-bounds and documentation keys back to their defaults so that a
	 * toggle pressed or a path applied in one test does not carry into the next.
	 */
	@After
	public void restorePreferences() {
		for (String key : new String[] { "veltera.tipoftheday.show", "veltera.tipoftheday.rememberbounds",
				"veltera.viewonlinedoc", "veltera.localdocloc" }) {
			store.setToDefault(key);
		}
	}

	/**
	 * Opens the preference dialog on one page, passing the id as the only page shown; with
	 * blocking off, open returns at once so the test can press the page's buttons itself.
	 */
	private static PreferenceDialog page(String id) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Polls up to 50 times with 100 ms spins (about 5 s) until the browser has a URL that is
	 * neither empty nor equal to previous. On timeout it still returns the current URL, so the
	 * caller's assertion is what fails; with previous set to "", only a non-empty URL is waited
	 * for.
	 */
	private static String url(Browser browser, String previous) {
		for (int i = 0; i < 50 && (browser.getUrl().isEmpty() || browser.getUrl().equals(previous)); i++) {
			Dialogs.spin(100);
		}
		return browser.getUrl();
	}

	/** The tips cycle, the toggle switches them off, the page forgets the bounds. */
	@Test
	public void tipOfTheDayShowsTipsAndItsPageForgetsTheBounds() throws Throwable {
		// Two one-line HTML tips in a fresh temp directory give the dialog two different pages to
		// move between.
		File dir = Files.createTempDirectory("licws-tips").toFile();
		File a = new File(dir, "a.html");
		File b = new File(dir, "b.html");
		Files.write(a.toPath(), Arrays.asList("<p>a</p>"));
		Files.write(b.toPath(), Arrays.asList("<p>b</p>"));
		// The dialog's saved bounds file in the plugin state location; closing the dialog writes
		// it, and clearing remember-bounds on the page removes it.
		File bounds = new File(PluginUtilities.getStateLocation(), TipOfTheDayDialog.SETTINGS_FILENAME);
		TipOfTheDayDialog dialog = new TipOfTheDayDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				new String[] { a.getPath(), b.getPath() }, true);
		// Runs on the tip shell: the first tip's URL is read, Next must load a different URL, the
		// show toggle is pressed, then Close.
		Dialogs.onNextShell(shell -> {
			Browser browser = TestProjects.controls(shell, Browser.class).get(0);
			String first = url(browser, "");
			assertTrue(first.endsWith(".html"));
			Dialogs.press(TestProjects.button(shell, IsresourceBundle.getString("next_tip_lbl")));
			assertNotEquals(first, url(browser, first));
			Dialogs.press(TestProjects.button(shell, IsresourceBundle.getString("show_tip_of_the_day_lbl")));
			Dialogs.press(TestProjects.button(shell, IsresourceBundle.getString("close_lbl")));
		});
		dialog.open();
		Dialogs.check();
		// The toggle pressed in the callback left the dialog's toggle state false.
		assertFalse(dialog.getToggleState());
		assertTrue(bounds.exists());

		PreferenceDialog prefs = page("com.veltera.plugins.editor.preferences.TipOfTheDayPreferencePage");
		// Unchecking remember-bounds and applying must store false and delete the bounds file
		// written when the tip dialog closed.
		Dialogs.press(TestProjects.button(prefs.getShell(), IsresourceBundle.getString("rem_dialog_bounds_lbl")));
		Dialogs.press(TestProjects.button(prefs.getShell(), "Apply and Close"));
		assertFalse(store.getBoolean("veltera.tipoftheday.rememberbounds"));
		assertFalse(bounds.exists());
		a.delete();
		b.delete();
		dir.delete();
	}

	/** The local copy is set on the page and the documentation command opens it. */
	@Test
	public void documentationPointsAtTheLocalCopy() throws Throwable {
		// A real temp file, so the plain path validates while the same path with ".missing"
		// appended does not.
		File doc = File.createTempFile("licws-doc", ".html");
		PreferenceDialog prefs = page("com.veltera.plugins.editor.preferences.DocumentationPreferencePage");
		Shell shell = prefs.getShell();
		// Pressing the local-documentation choice is what makes the location field count; after
		// applying, viewonlinedoc reads false.
		Dialogs.press(TestProjects.button(shell, IsresourceBundle.getString("view_local_doc_lbl")));
		// The location field is the first Text in the composite that holds the Browse button.
		Text location = TestProjects.controls(TestProjects.button(shell, IsresourceBundle.getString("browse_lbl")).getParent(), Text.class).get(0);
		location.setText(doc.getPath() + ".missing");
		// A path to a missing file makes the page invalid and disables Apply; the existing path
		// makes it valid again.
		assertFalse(((IPreferencePage) prefs.getSelectedPage()).isValid());
		assertFalse(TestProjects.button(shell, "Apply").isEnabled());
		location.setText(doc.getPath());
		assertTrue(((IPreferencePage) prefs.getSelectedPage()).isValid());
		Dialogs.press(TestProjects.button(shell, "Apply and Close"));
		assertFalse(store.getBoolean("veltera.viewonlinedoc"));
		assertEquals(doc.getPath(), store.getString("veltera.localdocloc"));

		// no browser may be installed: its error, when one shows, is closed
		Dialogs.onNextShell(error -> { }, 3000);
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.veltera.plugins.editor.commands.openDocumentation", null);
		// Gives the documentation command 3 s to bring up any window before Dialogs.check is
		// called.
		Dialogs.spin(3000);
		Dialogs.check();
		doc.delete();
	}
}
