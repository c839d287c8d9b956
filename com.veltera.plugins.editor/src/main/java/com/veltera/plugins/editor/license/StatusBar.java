/*
 * Shows a badge and a status label in the workbench trim, where the label's gradient background
 * shows the license state of three product modules, and hides the whole widget once all three are
 * permanent. fill builds the widgets and queues update on the display thread; update asks
 * LicenseController about each module, then picks visibility and paints the colors through
 * getBackgroundImage. On the first update after the class loads, update also compares the
 * remaining license time read from two properties files and migrates or resets entries through
 * LicenseUtils. License inputs are byte-array fields read by reflection from classes named in the
 * resource bundle.
 */
package com.veltera.plugins.editor.license;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.LicenseDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.menus.AbstractWorkbenchTrimWidget;

/**
 * <code>StatusBar</code> displays the license status of the installed products.
 * 
 * 
 */
public class StatusBar extends AbstractWorkbenchTrimWidget {

	/**
	 * Ordered from weakest to strongest, so Math.min in getBackgroundImage picks the weaker of two
	 * states.
	 */
	private static final int MISSING = 0;
	private static final int TRIAL = 1;
	private static final int DEFINITIVE = 2;

	/**
	 * Color for a permanent license, then ORANGE for a trial and RED for a missing one.
	 */
	private static final RGB GREEN = new RGB(128, 215, 40); 
	private static final RGB ORANGE = new RGB(242, 180, 13);
	private static final RGB RED = new RGB(183, 89, 72);

	private Composite composite;
	private Label statusLabel;
	private String statusString = "Click for license status";
	/**
	 * Owned by this widget: replaced on each repaint in getBackgroundImage and freed in dispose.
	 */
	private Image backgroundImage;

	/**
	 * Static, so the properties migration in update runs once per class load rather than once per
	 * widget instance.
	 */
	private static boolean firstUpdate = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.menus.IWorkbenchWidget#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {

	}
	
	/**
	 * Disposes the status bar widgets and the background image.
	 * 
	 * @see AbstractWorkbenchTrimWidget#dispose()
	 */
	public void dispose() {
		// Guards against dispose being called twice or before fill has created the composite.
		if (composite != null && !composite.isDisposed())
			composite.dispose();
		if (backgroundImage != null) {
			backgroundImage.dispose();
			backgroundImage = null;
		}
		composite = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.menus.IWorkbenchWidget#fill(org.eclipse.swt.widgets.Composite,
	 *           int, int)
	 */
	public void fill(Composite parent, int oldSide, int newSide) {
		composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 4;
		layout.marginWidth = 2;
		composite.setLayout(layout);
		final Label badge = new Label(composite, SWT.CENTER);
		badge.setToolTipText(statusString);
		badge.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/veltera16x16.png"));
		// One listener is shared by the badge and the label, so clicking either opens the license
		// dialog.
		MouseAdapter mouseListener = new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				LicenseDialog dialog = new LicenseDialog(badge.getShell());
				dialog.open();		
			}
		};
		badge.addMouseListener(mouseListener);
		
		statusLabel = new Label(composite, SWT.BORDER);
		GridData data = new GridData();
		// The label gets a fixed width, and the gradient image is later sized from the label's
		// actual bounds.
		data.widthHint = 200;
		statusLabel.setLayoutData(data);
		statusLabel.setForeground(statusLabel.getDisplay()
				.getSystemColor(SWT.COLOR_BLACK));
		statusLabel.setText(statusString);
		statusLabel.addMouseListener(mouseListener);
		composite.layout();
		// Runs update on a later pass of the UI thread's event loop, after fill has returned.
		composite.getDisplay().asyncExec(new Runnable() {
			public void run() { update();}});
	}
	private void update() {
		// Each state stays MISSING when a MissingLicenseException is caught. The checks cascade:
		// the runtime is checked only if the component license exists, and wd2 only if the runtime
		// exists.
		int compState = MISSING;
		int rtmState = MISSING;
		int wd2State = MISSING;
		try {
			boolean isPermanent = LicenseController.isPermanent(LicenseController
					.licinfo(getCompA(),
							getCompB(),
							getCompC()));
			if (isPermanent) {
				compState = DEFINITIVE;
			} else {
				compState = TRIAL;
			}
		} catch (MissingLicenseException e1) {
			
		}
		if (compState != MISSING) {
			try {
				boolean isPermanent = LicenseController
						.isPermanent(LicenseController.licinfo(
								getRtmA(), getRtmB(), getRtmC()));
				if (isPermanent) {
					rtmState = DEFINITIVE;
				} else {
					rtmState = TRIAL;
				}
			} catch (MissingLicenseException e1) {

			}
			if (rtmState != MISSING) {
				// When the launcher bundle is not installed, wd2State copies rtmState, so only the
				// other two modules decide the outcome.
				if (Platform
						.getBundle("com.veltera.plugins.webdirectlauncher") != null) {
					try {
						boolean isPermanent = LicenseController
								.isPermanent(LicenseController.licinfo(
										getWd2A(), getWd2B(), getWd2C()));
						if (isPermanent) {
							wd2State = DEFINITIVE;
						} else {
							wd2State = TRIAL;
						}
					} catch (MissingLicenseException e1) {

					}
				} else {
					wd2State = rtmState;
				}
			}
		}
		// Example: the component and runtime are permanent and the launcher is absent, so wd2State
		// is DEFINITIVE and the widget is hidden.
		if (compState == DEFINITIVE && rtmState == DEFINITIVE
				&& wd2State == DEFINITIVE) {
			composite.setVisible(false);
		} else {
			composite.setVisible(true);
			statusLabel.setBackgroundImage(getBackgroundImage(compState,
					rtmState, wd2State));
		}
		if (firstUpdate) {
			try {
				// An unreadable or absent file leaves its Properties empty.
				Properties oldProperties = new Properties();
				File oldVelteraPropertiesFile = new File(
						PluginUtilities.getPluginInstallLocation("com.veltera.plugins.libraries")
								+ "/config/veltera.properties");
				try {
					InputStream inStream = new FileInputStream(
							oldVelteraPropertiesFile);
					oldProperties.load(inStream);
					inStream.close();
				} catch (IOException e) {
				}
				Properties homeProperties = new Properties();
				File homeVelteraPropertiesFile = new File(System.getProperty("user.home", ".") + "/veltera.properties");
				try {
					InputStream inStream = new FileInputStream(
							homeVelteraPropertiesFile);
					homeProperties.load(inStream);
					inStream.close();					
				} catch (IOException e) {
				}
				int oldTimeRemaining = getTimeRemaining(oldProperties, true);
				int homeTimeRemaining = getTimeRemaining(homeProperties, true);
				String licenseName = new String(getRtmA());
				// If the older file has more time left, its entry is copied into the current
				// license. Otherwise the old entry is reset, but only when neither side returned
				// MIN_VALUE, which means missing.
				if (oldTimeRemaining > homeTimeRemaining) {
					LicenseUtils.updateLicense(null, oldProperties.getProperty(licenseName), licenseName, true);
				} else if (oldTimeRemaining > Integer.MIN_VALUE && homeTimeRemaining > Integer.MIN_VALUE){
					LicenseUtils.resetOldLicense(licenseName);
				}
				// Repeats the same decision for the entry named by getWd2A's bytes, using values
				// from getTimeRemaining with false.
				oldTimeRemaining = getTimeRemaining(oldProperties, false);
				homeTimeRemaining = getTimeRemaining(homeProperties, false);
				licenseName = new String(getWd2A());
				if (oldTimeRemaining > homeTimeRemaining) {
					LicenseUtils.updateLicense(null, oldProperties.getProperty(licenseName), licenseName, true);
				} else if (oldTimeRemaining > Integer.MIN_VALUE && homeTimeRemaining > Integer.MIN_VALUE){
					LicenseUtils.resetOldLicense(licenseName);
				}
			} catch (Exception e) {
			}
			// Cleared even when an exception was swallowed above, so the migration is not retried.
			firstUpdate = false;
		}
	}

	/**
	 * Converts years, months and days to days, using 360-day years and 30-day months: {1, 2, 5}
	 * gives 360 + 60 + 5 = 425. A null result gives -1, MAX_VALUE years pass through unchanged,
	 * and a missing license gives MIN_VALUE, which is below every other result. With false, the
	 * properties argument is ignored.
	 */
	private int getTimeRemaining(Properties properties, boolean isRuntimeModule) {
		try {
			int[] remaining = LicenseController.getLicenseTimeRemainingYMD(isRuntimeModule ? LicenseController
					.licinfo(getRtmA(), getRtmB(), getRtmC(), properties) : LicenseController
					.licinfo(getRtmA(), getRtmB(), getRtmC()));
			if (remaining == null)
				return -1;
			else if (remaining[0] == Integer.MAX_VALUE)
				return remaining[0];
			else
				return remaining[0] * 360 + remaining[1] * 30 + remaining[2];
		} catch (MissingLicenseException e) {
			return Integer.MIN_VALUE;
		}
	}

	private Image getBackgroundImage(int compState, int rtmState, int wd2State) {
		// Frees the previous image before making a new one at the label's current size.
		if (backgroundImage != null)
			backgroundImage.dispose();
		Rectangle bounds = statusLabel.getBounds();
		Display display = statusLabel.getDisplay();
		backgroundImage = new org.eclipse.swt.graphics.Image(display,
				bounds.width, bounds.height);
		org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(
				backgroundImage);
		RGB colorA = null;
		RGB colorB = null;
		// Example: component DEFINITIVE and runtime TRIAL give TRIAL, which is orange; wd2 MISSING
		// is red, so the label shows an orange-to-red gradient.
		switch (Math.min(compState, rtmState)) {
		case DEFINITIVE:
			colorA = GREEN;
			break;
		case TRIAL:
			colorA = ORANGE;
			break;
		default:
			colorA = RED;
		}
		switch (wd2State) {
		case DEFINITIVE:
			colorB = GREEN;
			break;
		case TRIAL:
			colorB = ORANGE;
			break;
		default:
			colorB = RED;
		}
		gc.setForeground(VelteraEditorPlugin.getDefault().getColorProvider().getColor(
				colorA));
		gc.setBackground(VelteraEditorPlugin.getDefault().getColorProvider().getColor(
				colorB));
		// Passing false gives a horizontal gradient, running from the foreground color on the left
		// to the background color on the right.
		gc.fillGradientRectangle(0, 0, bounds.width, bounds.height, false);
		gc.dispose();
		return backgroundImage;
	}

	@SuppressWarnings("static-access")
	private byte[] get(String className, String name) {
		try {
			Class cl = Class.forName(className);
			Field field = cl.getDeclaredField(name);
			field.setAccessible(true);
			return (byte[]) field.get(null);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private byte[] getCompA() {
		// The comp and rtm getters read fields a, b and c; the wd2 getters read a2, b2 and c2.
		return get(IsresourceBundle.getString("veltera.comp.class"), "a");
	}

	private byte[] getCompB() {
		return get(IsresourceBundle.getString("veltera.comp.class"), "b");
	}

	private byte[] getCompC() {
		return get(IsresourceBundle.getString("veltera.comp.class"), "c");
	}

	private byte[] getRtmA() {
		return get(IsresourceBundle.getString("veltera.rtm.class"), "a");
	}

	private byte[] getRtmB() {
		return get(IsresourceBundle.getString("veltera.rtm.class"), "b");
	}

	private byte[] getRtmC() {
		return get(IsresourceBundle.getString("veltera.rtm.class"), "c");
	}

	private byte[] getWd2A() {
		return get(IsresourceBundle.getString("veltera.wd2.class"), "a2");
	}

	private byte[] getWd2B() {
		return get(IsresourceBundle.getString("veltera.wd2.class"), "b2");
	}

	private byte[] getWd2C() {
		return get(IsresourceBundle.getString("veltera.wd2.class"), "c2");
	}

}
