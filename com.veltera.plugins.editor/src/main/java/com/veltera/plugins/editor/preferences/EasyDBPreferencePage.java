/*
 * Shows the stored license key read-only and lets the user replace it through a dialog; the class
 * also works as a wizard page. createContents builds the controls, and the layout depends on
 * whether setWizard was called before it. The license text field is the state shared by the button
 * handler and store. performOk calls store, which writes the field's current text back through
 * LicenseUtils. Wizard navigation is passed to the wizard, and the page always reports itself
 * complete.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.InsertLicenseDialog;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.LicenseUtils;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EasyDBPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, IWizardPage {
		
	/**
	 * Turned into a String with the platform default charset at each use: for reading the license,
	 * for the dialog, and, with a year suffix, for storing.
	 */
	private static final byte[] PRODUCT_NAME=
	  {105, 115, /* is */ 99, 111, 98, 111, 108, 46, 101, 97, 115, 
       121, 100, 98, 46, 108, 105, /* cobol.easydb.li */ 99, 101, 110, 
       115, /* cens */ 101/* e */};
	
	/**
	 * store reads this field, so createContents must have run before performOk or store is called.
	 */
	private Text licenseKeyTxt;
	/**
	 * Null means a plain preference page: no scrolling and no next page.
	 */
	private IWizard wizard;
	private IWizardPage prevPage;
	
	public EasyDBPreferencePage() {}

	/**
	 * Only this constructor hides the Defaults and Apply buttons; the no-argument one leaves them.
	 */
	public EasyDBPreferencePage(String title) {
		super(title);
		noDefaultAndApplyButton();
	}

	protected Control createContents(Composite parent) {
		ScrolledComposite scrolledContent = null;
		Composite mainComp = null;
		Composite returnComp = null;
		// Inside a wizard, the content sits in a scrolled composite that expands to fill the
		// space. Its minimum size is set further down, once all children exist.
		if (wizard != null) {
			scrolledContent = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL
					| SWT.V_SCROLL);
			scrolledContent.setExpandHorizontal(true);
			scrolledContent.setExpandVertical(true);
			mainComp = new Composite(scrolledContent, SWT.NONE);
			scrolledContent.setContent(mainComp);
			returnComp = scrolledContent;
		} else {
			mainComp = new Composite(parent, SWT.NONE);
			returnComp = mainComp;
		}

		mainComp.setLayout(new GridLayout());

		Group licenseGroup = new Group(mainComp, SWT.NONE);
		licenseGroup.setText(IsresourceBundle.getString("license_key_lbl"));//$NON-NLS-1$
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=3;
		licenseGroup.setLayoutData(gd);
		licenseGroup.setLayout(new GridLayout());

		licenseKeyTxt = new Text(licenseGroup, SWT.BORDER | SWT.WRAP
				| SWT.MULTI);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint=40;
		gd.widthHint=200;
		licenseKeyTxt.setLayoutData(gd);
    // Read-only, so the key can change only through the insert dialog.
    licenseKeyTxt.setEditable(false);
		String lic = null;
		// Any Throwable while reading leaves lic null, and the field stays empty.
		try {
      lic = LicenseController.lic(new String(PRODUCT_NAME),
          LicenseUtils.getLicenseYear());
    } catch (Throwable e) {}
    if (lic != null) {
      licenseKeyTxt.setText(lic);
    }

		Button insertNewLicenseBtn = new Button(licenseGroup, SWT.PUSH);
		insertNewLicenseBtn.setText(IsresourceBundle.getString("insert_new_license_lbl"));//$NON-NLS-1$
		insertNewLicenseBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			  InsertLicenseDialog dlg = new InsertLicenseDialog(licenseKeyTxt.getShell(),
			      licenseKeyTxt.getText(),new String(PRODUCT_NAME));
			  // Only OK replaces the shown key. Nothing is saved until store runs.
			  if (dlg.open()==Window.OK) {
			    licenseKeyTxt.setText(dlg.getLicense());
			  }
			}
		});

		if (wizard != null) {
			// The minimum size comes from the finished content, so scrollbars appear when the
			// visible area is smaller.
			scrolledContent.setMinSize(mainComp.computeSize(-1, -1));
		}

		return returnComp;
	}	
	
	public void init(IWorkbench workbench) {
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}

  public boolean performOk() {
    store();
    return super.performOk();
  }
  
  public void store() {
    // Saves the field text under the product name joined to the license year with a dot.
    LicenseUtils.updateLicense(null,licenseKeyTxt.getText(),
        new String(PRODUCT_NAME)+"."+LicenseUtils.getLicenseYear(),false);
  }
	
	protected void performDefaults() {}
	
  public boolean canFlipToNextPage() {
    // True only when a wizard is set and it supplies a page after this one.
    return isPageComplete() && getNextPage() != null;
  }
  
  public String getName() {
    return "EasyDBPreferencePage";
  }

  public IWizardPage getNextPage() {
    if (wizard == null) {
      return null;
    }
    return wizard.getNextPage(this);
  }
  
  public IWizardPage getPreviousPage() {
    return prevPage;
  }
  
  public IWizard getWizard() {
    return wizard;
  }
  
  public boolean isPageComplete() {
    return true;
  }
  
  public void setPreviousPage(IWizardPage page) {
    this.prevPage = page;
  }

  public void setWizard(IWizard newWizard) {
    this.wizard = newWizard;
  }

}
