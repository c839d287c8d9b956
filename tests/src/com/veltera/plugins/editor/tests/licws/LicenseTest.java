/*
 * Checks the licence status trim item, the licence dialogs and the key files, with every licence
 * refused. Each test points user.home at a new temporary directory, so key files are written there
 * and read back by homeFile; @After restores the property and removes the directory. Modal dialogs
 * are driven through Dialogs: an action is queued with onNextShell before the code that opens the
 * dialog, and Dialogs.check rethrows any assertion that failed inside it.
 */
package com.veltera.plugins.editor.tests.licws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.ISourceProviderService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.LicenseUtils;
import com.veltera.plugins.editor.license.MissingLicenseException;
import com.veltera.plugins.editor.sourceproviders.VelteraLicenseSourceProvider;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;

/** The licence status item, dialogs and key files; every licence is refused. */
public class LicenseTest {

	/**
	 * Suffix that the licence key entry names end with: a dot followed by the current licence
	 * year.
	 */
	private final String year = "." + LicenseUtils.getLicenseYear();
	private String userHome;
	private File home;

	@Before
	public void useTemporaryHome() throws Exception {
		// Saved so restoreHome can put the real home back.
		userHome = System.getProperty("user.home");
		home = Files.createTempDirectory("licws-home").toFile();
		// From here on, code that writes to the user's home writes into the temporary directory.
		System.setProperty("user.home", home.getPath());
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", userHome);
		// Only files directly inside the directory are removed before the directory itself.
		for (File f : home.listFiles()) {
			f.delete();
		}
		home.delete();
	}

	private List<String> homeFile() throws Exception {
		// The user's key file; reading it fails if nothing was written.
		return Files.readAllLines(new File(home, "veltera.properties").toPath());
	}

	private static List<String> labels(Shell shell) {
		return TestProjects.controls(shell, Label.class).stream().map(Label::getText).collect(Collectors.toList());
	}

	@Test
	public void everyLicenceIsRefused() {
		// Both an empty product and an arbitrary one must be refused in two ways: one overload
		// throws MissingLicenseException, the other returns "Invalid key".
		for (String product : new String[] { "", "any.product" }) {
			try {
				LicenseController.licinfo(product);
				fail("licence granted for " + product);
			} catch (MissingLicenseException expected) {
			}
			assertEquals("Invalid key", LicenseController.licinfo("SOME-KEY", product, LicenseUtils.getLicenseYear()));
		}
		// All three status values are 0.
		assertTrue(Arrays.equals(new int[] { 0, 0, 0 }, VelteraLicenseSourceProvider.getLicenseStatus()));
	}

	/** The trim item is shown red and opens the licence dialog. */
	@Test
	public void statusItemShowsTheRefusalAndOpensTheDialog() throws Throwable {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The source provider's state map holds the permanent-licence flag under its own key, and
		// it must be FALSE.
		Object permanent = window.getService(ISourceProviderService.class)
				.getSourceProvider(VelteraLicenseSourceProvider.PERMANENT_LICENSE).getCurrentState()
				.get(VelteraLicenseSourceProvider.PERMANENT_LICENSE);
		assertEquals(Boolean.FALSE, permanent);
		// The status item is found in the window trim by its label text.
		Label status = TestProjects.controls(window.getShell(), Label.class).stream()
				.filter(l -> "Click for license status".equals(l.getText())).findFirst().orElse(null);
		assertNotNull("status item not in the trim", status);
		assertTrue(status.isVisible());
		// Polls for up to 50 × 100 ms (five seconds) while the event loop runs, because the red
		// background image is not set straight away.
		for (int i = 0; i < 50 && status.getBackgroundImage() == null; i++) {
			Dialogs.spin(100);
		}
		assertNotNull(status.getBackgroundImage());
		// Queued before the mouse-down because the dialog is modal and its loop would block the
		// test until the dialog closes.
		Dialogs.onNextShell(shell -> {
			assertEquals("velteRa License Settings", shell.getText());
			assertTrue(labels(shell).contains("Missing License"));
		});
		// A mouse-down on the label is what opens the dialog.
		status.notifyListeners(SWT.MouseDown, null);
		Dialogs.check();
	}

	/** The dialog's tabs, and a key entered there written to the user's file. */
	@Test
	public void licenceDialogWritesTheEnteredKey() throws Throwable {
		// The outer action checks the dialog's tabs, enters a key, then clicks Update. A nested
		// onNextShell is queued first for the restart prompt that Update opens.
		Dialogs.onNextShell(shell -> {
			List<CTabFolder> folders = TestProjects.controls(shell, CTabFolder.class);
			// The first tab of the first folder is titled with the licence year.
			assertEquals(LicenseUtils.getLicenseYear() + "", folders.get(0).getItem(0).getText());
			// EIS: the WebDirect launcher bundle is installed
			assertEquals(Arrays.asList("Compiler", "Runtime", "EIS", "EasyDB"), Arrays.stream(folders.get(1).getItems())
					.map(CTabItem::getText).collect(Collectors.toList()));
			// The first Text in the dialog is the key field.
			Text key = TestProjects.controls(shell, Text.class).get(0);
			key.setText("TEST-KEY");
			Dialogs.onNextShell(prompt -> {
				assertTrue(labels(prompt).stream().anyMatch(t -> t.contains("restart")));
				Dialogs.press(TestProjects.button(prompt, "Continue"));
			});
			Dialogs.press(TestProjects.button(key.getParent(), "Update License"));
			// After the update, the dialog stays open and still reports the licence as missing.
			assertFalse(shell.isDisposed());
			assertTrue(labels(shell).contains("Missing License"));
		});
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.veltera.plugins.editor.commands.showLicenseStatus", null);
		Dialogs.check();
		// Exactly one entry was written: a name ending with the year suffix, set to the typed key.
		assertEquals(1, homeFile().size());
		assertTrue(homeFile().get(0).endsWith(year + "=TEST-KEY"));
	}

	/** The EasyDB key page; the agreement shows, and no key is accepted. */
	@Test
	public void easyDbKeyEntryRefusesEveryKey() throws Throwable {
		String id = "com.veltera.plugins.editor.preferences.EasyDBPreferencePage";
		// Opens only this page. Non-blocking, so open returns and the test drives the dialog.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The multi-line Text shows the stored licence; it starts empty.
		Text licence = TestProjects.controls(dialog.getShell(), Text.class).stream()
				.filter(t -> (t.getStyle() & SWT.MULTI) != 0).findFirst().get();
		assertEquals("", licence.getText());
		// Inserting a new licence opens a dialog whose first Text is the key field and whose
		// second holds the agreement.
		Dialogs.onNextShell(shell -> {
			List<Text> texts = TestProjects.controls(shell, Text.class);
			assertTrue(texts.get(1).getText().contains("License Agreement"));
			Button ok = TestProjects.button(shell, "OK");
			Button accept = TestProjects.button(shell, IsresourceBundle.getString("accept_terms_lbl"));
			assertFalse(ok.isEnabled());
			// Any typed key is rejected: accept and OK stay disabled, and the invalid-licence
			// message is shown.
			texts.get(0).setText("ANY-KEY");
			assertFalse(accept.isEnabled());
			assertFalse(ok.isEnabled());
			assertTrue(labels(shell).contains(IsresourceBundle.getString("invalid_license_msg")));
		});
		Dialogs.press(TestProjects.button(dialog.getShell(), IsresourceBundle.getString("insert_new_license_lbl")));
		Dialogs.check();
		assertEquals("", licence.getText());
		Dialogs.press(TestProjects.button(dialog.getShell(), "Apply and Close"));
		// Apply and Close still writes the year entry, with an empty value.
		assertTrue(homeFile().get(0).endsWith(year + "="));
	}

	/** An old key moves from the library bundle's file to the user's file. */
	@Test
	public void oldKeyMovesToTheUsersFile() throws Exception {
		// made records whether mkdir created the config directory, and kept holds any existing
		// file's bytes; finally uses both to restore exactly what was there.
		File config = new File(PluginUtilities.getPluginInstallLocation(LicenseUtils.LIBRARIES_PLUGIN_ID), "config");
		boolean made = config.mkdir();
		File old = new File(config, "veltera.properties");
		byte[] kept = old.exists() ? Files.readAllBytes(old.toPath()) : null;
		try {
			Files.write(old.toPath(), Arrays.asList("x=2", "old.key=LIBKEY"));
			Files.write(new File(home, "veltera.properties").toPath(), Arrays.asList("a=1", "old.key=PREV"));
			// Passing true moves the key. With user file "a=1, old.key=PREV", the previous value
			// is kept commented out under "# old license key", LIBKEY is appended, and the entry
			// is removed from the library file, which leaves "x=2".
			LicenseUtils.updateLicense(null, "LIBKEY", "old.key", true);
			assertEquals(Arrays.asList("a=1", "# old license key", "# old.key=PREV", "old.key=LIBKEY"), homeFile());
			assertEquals(Arrays.asList("x=2"), Files.readAllLines(old.toPath()));
			// without a user file, the file is made with the entry alone
			new File(home, "veltera.properties").delete();
			// With false and no user file, the file is created holding only the new entry.
			LicenseUtils.updateLicense(null, "K2", "other.key", false);
			assertEquals(Arrays.asList("other.key=K2"), homeFile());
		} finally {
			if (kept != null) {
				Files.write(old.toPath(), kept);
			} else {
				old.delete();
			}
			if (made) {
				config.delete();
			}
		}
	}
}
