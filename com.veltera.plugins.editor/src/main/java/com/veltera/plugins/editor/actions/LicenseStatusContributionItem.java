/*
 * Adds a control to the workbench window made of an icon and a bordered label, and either one
 * opens the license dialog on mouse down. After the control is built, a deferred UI task reads
 * three status codes from the license source provider. It then paints the label's background as a
 * left-to-right gradient whose end colors follow those codes. One field holds the gradient image,
 * which is replaced on each repaint and released when the contribution is disposed.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.dialogs.LicenseDialog;
import com.veltera.plugins.editor.sourceproviders.VelteraLicenseSourceProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class LicenseStatusContributionItem extends WorkbenchWindowControlContribution {

	private final static RGB GREEN = new RGB(128, 215, 40);
	private final static RGB ORANGE = new RGB(242, 180, 13);
	private final static RGB RED = new RGB(183, 89, 72);
	private final static String STATUS_STRING = "Click for license status"; 

	/**
	 * Owned by this item; it is disposed before a new one is drawn and again in dispose(), so at
	 * most one image is alive.
	 */
	private Image backgroundImage;

	@Override
	public void dispose() {
		if (backgroundImage != null) {
			backgroundImage.dispose();
			backgroundImage = null;
		}
		super.dispose();
	}
	
	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 2;
		composite.setLayout(layout);
		Label velteraIcon = new Label(composite, SWT.CENTER);
		velteraIcon.setToolTipText(STATUS_STRING);
		velteraIcon.setImage(VelteraEditorPlugin.getDefault().getImageProvider()
				.getImage("/veltera16x16.png"));
		GridData gridData = new GridData();
		gridData.heightHint = 20;
		gridData.verticalAlignment = SWT.TOP;
		velteraIcon.setLayoutData(gridData);
		MouseListener mouseListener = MouseListener.mouseDownAdapter(
				(MouseEvent e) -> new LicenseDialog(velteraIcon.getShell()).open());
		velteraIcon.addMouseListener(mouseListener);
		Label lblStatus = new Label(composite, SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 200;
		gridData.heightHint = 25;
		lblStatus.setLayoutData(gridData);
		lblStatus.setForeground(lblStatus.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		lblStatus.setText(STATUS_STRING);
		lblStatus.addMouseListener(mouseListener);
		// Runs later on the UI thread, after this method returns, so the label may already be
		// disposed and is checked first; the status array is read at indexes 0 to 2.
		parent.getDisplay().asyncExec(() -> {
			if (!lblStatus.isDisposed()) {
				int[] licenseStatus = VelteraLicenseSourceProvider.getLicenseStatus();
				lblStatus.setBackgroundImage(getBackgroundImage(lblStatus, licenseStatus[0], licenseStatus[1], licenseStatus[2]));
			}
		});
		return composite;
	}

	private Image getBackgroundImage(Label lblStatus, int licenseStatus, int evaluationStatus, int connectStatus) {
		if (backgroundImage != null) {
			backgroundImage.dispose();
		}
		// The image takes the label's bounds at the moment this runs, so it fits the label only
		// once layout has given it a size.
		Rectangle bounds = lblStatus.getBounds();
		Display display = lblStatus.getDisplay();
		backgroundImage = new Image(display, bounds.width, bounds.height);
		GC gc = new GC(backgroundImage);
		RGB leftColor = null;
		// The left color follows the lower of the two codes: license 2 and evaluation 1 give min
		// 1, so orange; any value other than 0 or 1 falls to green.
		switch(Math.min(licenseStatus, evaluationStatus)) {
		case 0: leftColor = RED; break;
		case 1: leftColor = ORANGE; break;
		default: leftColor = GREEN; break;
		}
		RGB rightColor = null;
		switch(connectStatus) {
		case 0: rightColor = RED; break;
		case 1: rightColor = ORANGE; break;
		default: rightColor = GREEN; break;
		}
		gc.setForeground(VelteraEditorPlugin.getDefault().getColorProvider()
				.getColor(leftColor));
		gc.setBackground(VelteraEditorPlugin.getDefault().getColorProvider()
				.getColor(rightColor));
		// false makes the gradient horizontal, running from the foreground (left color) to the
		// background (right color).
		gc.fillGradientRectangle(0,0, bounds.width, bounds.height, false);
		gc.dispose();
		return backgroundImage;
	}

}
