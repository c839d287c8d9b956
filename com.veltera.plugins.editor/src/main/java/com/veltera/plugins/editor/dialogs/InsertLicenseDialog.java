/*
 * Dialog that takes a license key for a product and allows OK only once the key passes a check and
 * the agreement is accepted. The key field starts with the license passed in. Each edit of the key
 * and each click on the accept or decline radio buttons runs validate. validate checks the key
 * through LicenseController.licinfo with the current license year, shows or clears an error line,
 * and enables the radio buttons only for a passing key. OK is enabled only when the key passes and
 * accept is selected. The agreement text comes from the plugin bundle entry resources/License.txt,
 * and on OK the key text replaces license, which getLicense returns.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.LicenseUtils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InsertLicenseDialog extends Dialog {
	
	private Text licKeyTxt;
	private Text licAgreementTxt;
	private Button acceptBtn;
	private Button notAcceptBtn;
	private Label errLbl;
	private Label errImageLbl;
	private String license;
	private String product;
	
	public InsertLicenseDialog(Shell parentShell, String license,String product) {
		super(parentShell);
		this.license=license;
		this.product=product;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(IsresourceBundle.getString("insert_license_lbl")); //$NON-NLS-1$
	}

	void updateOkButtonEnabledState() {
		// getButton gives the OK button only after the button bar exists, so this runs from
		// createButtonsForButtonBar and from listeners that fire later.
		getButton(IDialogConstants.OK_ID).setEnabled(validate());
	}
	
	boolean validate() {
		boolean validateLicense=validateLicense();
		// Both radio buttons stay disabled while the key fails, so accept cannot be chosen without
		// a passing key.
		acceptBtn.setEnabled(validateLicense);
		notAcceptBtn.setEnabled(validateLicense);
		if(validateLicense) {
			setErrorMessage(null);
			// notAcceptBtn starts selected, so even a passing key leaves OK disabled until accept
			// is clicked.
			return acceptBtn.getSelection();
		}
		else return false;
	}
	
	boolean validateLicense() {
		String key=licKeyTxt.getText();
		// An empty key is rejected here without calling licinfo.
		if(key.length()==0) {
			setErrorMessage(IsresourceBundle.getString("invalid_license_msg")); //$NON-NLS-1$
			return false;
		}
		int val=LicenseUtils.getLicenseYear();
		// The key, the product given to the constructor and the year from LicenseUtils are checked
		// together; the invalid-license message appears when the result matches the literal
		// "Invalid key".
		if(LicenseController.licinfo(key,product,val)=="Invalid key") { //$NON-NLS-1$
			setErrorMessage(IsresourceBundle.getString("invalid_license_msg")); //$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	void setErrorMessage(String msg) {
		// A non-null message shows the error_obj icon beside it; null clears both the icon and the
		// text.
		if(msg!=null) {
			errImageLbl.setImage (VelteraEditorPlugin
				.getDefault().getImageProvider().getImage("/error_obj.gif")); //$NON-NLS-1$
			errLbl.setText(msg);
		}
		else {
			errImageLbl.setImage (null);
			errLbl.setText(""); //$NON-NLS-1$
		}
		// Lays out the parent again so the label resizes to fit the new text and icon.
		errLbl.getParent().layout();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	public void okPressed() {
        // The key is copied only on OK, so Cancel leaves license as it was given to the
        // constructor.
        license=licKeyTxt.getText();
		super.okPressed();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// JFace builds the dialog area before the button bar, so the key field and radio buttons
		// exist when the first check sets OK's initial state.
		updateOkButtonEnabledState();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite imp=(Composite)super.createDialogArea(parent);
		Composite errComposite=new Composite(imp,SWT.NONE);
		GridLayout layout=new GridLayout();
		// Two columns: the error icon, then the message, which fills the rest of the width.
		layout.numColumns=2;
		errComposite.setLayout(layout);
		errComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		errImageLbl=new Label(errComposite,SWT.NONE);
		errLbl=new Label(errComposite,SWT.NONE);
		GridData data=new GridData(GridData.FILL_HORIZONTAL); 
		errLbl.setLayoutData(data);
		Group licKeyGroup=new Group(imp,SWT.NONE);
		licKeyGroup.setText(IsresourceBundle.getString("license_key_lbl")); //$NON-NLS-1$
		licKeyGroup.setLayout(new GridLayout());
		licKeyGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		licKeyTxt=new Text(licKeyGroup,SWT.WRAP|SWT.BORDER|SWT.MULTI);
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint=50;
		data.widthHint=500;
		licKeyTxt.setLayoutData(data);
		Group agreementGroup=new Group(imp,SWT.NONE);
		agreementGroup.setText(IsresourceBundle.getString("license_agree_lbl")); //$NON-NLS-1$
		agreementGroup.setLayout(new GridLayout());
		agreementGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		licAgreementTxt=new Text(agreementGroup,SWT.WRAP|SWT.BORDER|SWT.MULTI|SWT.V_SCROLL);
		// The agreement is read-only, and its background is set to white explicitly.
		licAgreementTxt.setEditable(false);
		licAgreementTxt.setBackground(licAgreementTxt.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		data=new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint=400;
		data.widthHint=500;
		licAgreementTxt.setLayoutData(data);
		// One listener is shared by both radio buttons, so switching between them re-runs the
		// check either way.
		SelectionListener selListener=SelectionListener.widgetSelectedAdapter(e->updateOkButtonEnabledState());
		acceptBtn=new Button(agreementGroup,SWT.RADIO);
		acceptBtn.setText(IsresourceBundle.getString("accept_terms_lbl")); //$NON-NLS-1$
		acceptBtn.addSelectionListener(selListener);
		notAcceptBtn=new Button(agreementGroup,SWT.RADIO);
		notAcceptBtn.setText(IsresourceBundle.getString("not_accept_terms_lbl")); //$NON-NLS-1$
		notAcceptBtn.setSelection(true);
		notAcceptBtn.addSelectionListener(selListener);
		// The initial text is set before the modify listener is added, so the check does not run
		// before the OK button exists.
		licKeyTxt.setText(license);
		licKeyTxt.addModifyListener(e->updateOkButtonEnabledState());
		try {
			// On a read error the trace is printed and the agreement box stays empty; the dialog
			// still opens.
			InputStream is=VelteraEditorPlugin.getDefault().getBundle().getEntry("resources/License.txt").openStream(); //$NON-NLS-1$
			byte []buf=new byte[is.available()];
			is.read(buf);
			is.close();
			licAgreementTxt.setText(new String(buf));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imp;
	}
	
	public String getLicense() {
		return license;
	}    

}
