/*
 * Shows a resizable dialog with a browser that loads one of the given tip files, plus a Next Tip
 * button and a show-at-startup toggle. Tips are picked at random by getUrl, which avoids showing
 * the same file twice in a row. Window bounds can be kept between sessions:
 * getDialogBoundsSettings loads them from a settings file in the state location on first use, and
 * close saves them back after the superclass has closed.
 */
package com.veltera.plugins.editor.tipoftheday;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Tip-of-the-day display dialog.
 */

public class TipOfTheDayDialog extends MessageDialogWithToggle {

	private static final int CLOSE_ID = 257;
	private static final int NEXT_TIP_ID = 256;

	/**
	 * Absolute paths of the tip files; Startup passes these and only opens the dialog when the
	 * list is non-empty.
	 */
	private String[] htmlFiles;
	private Random random;
	private Browser browser;
	/**
	 * Index of the tip on screen; -1 until the first tip is picked.
	 */
	private int fileIndex = -1;
	private IDialogSettings dialogSettings;
	public static final String SETTINGS_FILENAME =  TipOfTheDayDialog.class.getName() + ".settings";
	
	/**
	 * Passing null and an empty message, and overriding createMessageArea, leaves the browser as
	 * the dialog's only content.
	 */
	public TipOfTheDayDialog(Shell parentShell, String[] htmlFiles, boolean showToggle ) {
		super(parentShell, IsresourceBundle.getString("tip_of_the_day_title"), 
				null, 
				"",
				MessageDialogWithToggle.NONE,
				new String[] {IsresourceBundle.getString("next_tip_lbl"), IsresourceBundle.getString("close_lbl")},
				0,
				IsresourceBundle.getString("show_tip_of_the_day_lbl"),
				showToggle);
		this.random = new Random();
		this.setShellStyle(SWT.RESIZE | getShellStyle());
		this.htmlFiles = htmlFiles;
	}

	public boolean close() {
		// The superclass close stores the current bounds into the settings object first, so
		// saveBounds must come after it to write the new values.
		boolean result = super.close();
		saveBounds();
		return result;
	}

	protected IDialogSettings getDialogBoundsSettings() {
		if (dialogSettings == null) {
			dialogSettings = new DialogSettings(getClass().getName());
			// Settings are loaded only when first asked for; if the file is missing or can't be
			// read, the empty settings are kept and the default size and position apply.
			loadBounds();
		}
		return dialogSettings;
	}
	
	private void loadBounds() {
		if (!VelteraEditorPlugin.getBooleanFromStore("veltera.tipoftheday.rememberbounds"))
			return;
		File location = PluginUtilities.getStateLocation();
		if (location != null) {
			try {
				dialogSettings.load(location.getAbsolutePath()  + File.separator + SETTINGS_FILENAME);
			} catch (IOException e) {
			}
		}		
	}

	private void saveBounds() {
		if (!VelteraEditorPlugin.getBooleanFromStore("veltera.tipoftheday.rememberbounds"))
			return;
		File location = PluginUtilities.getStateLocation();
		if (location != null) {
			try {
				// A write failure is ignored, so the next session falls back to default bounds.
				dialogSettings.save(location.getAbsolutePath() + File.separator + SETTINGS_FILENAME);
			} catch (IOException e) {
			}
		}		
	}
	protected Point getInitialLocation(Point initialSize) {
		return super.getInitialLocation(initialSize);
	}

	protected Point getInitialSize() {
		return super.getInitialSize();
	}
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
			// Next Tip replaces the page in the same dialog; every other button goes to the
			// inherited handling.
			case NEXT_TIP_ID :
				showNextTip();
				break;
			default:
				super.buttonPressed(buttonId);
				break;
		}
		
	}

	private void showNextTip() {
		String url = getUrl();
		browser.setUrl(url);
	}
	
	protected Control createMessageArea(Composite composite) {
		return null;
	}
	
	protected Control createCustomArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		
		container.setLayout(gridLayout);
		// Clearing the parent's top margin and spacing lets the browser area fill the dialog with
		// no gap.
		if (parent.getLayout() instanceof GridLayout) {
			GridLayout gridLayout2 = (GridLayout) parent.getLayout();
			gridLayout2.marginTop = 0;
			gridLayout2.horizontalSpacing = 0;
			gridLayout2.verticalSpacing = 0;
			parent.setLayout(gridLayout2);
			container.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		Composite left = new Composite(container, SWT.NONE);
		GridData gridData =new GridData(GridData.FILL_BOTH);
		// Size hints give a first size of about 650 by 350 pixels; the dialog stays resizable.
		gridData.widthHint = 650;
		gridData.heightHint = 350;
		left.setLayoutData(gridData);
		left.setLayout(new FillLayout());
		
		browser = new Browser(left, SWT.BORDER);
		// The browser must exist before the first tip can load, so this call has to follow its
		// creation.
		showNextTip();
		return container;
	}
	
	private String getUrl() {
		int oldIndex = fileIndex;
		if (htmlFiles.length == 1) {
			// only one tip: it cannot differ from the current one
			fileIndex = 0;
		} else {
			// On the first call oldIndex is -1, so any draw ends the loop; later, with three files
			// and index 1 shown, it redraws until it gets 0 or 2.
			while (fileIndex == oldIndex) {
				// pick a tip different from the current one
				fileIndex = random.nextInt(htmlFiles.length);
			}
		}
		return "file://" + htmlFiles[fileIndex];
	}
}
