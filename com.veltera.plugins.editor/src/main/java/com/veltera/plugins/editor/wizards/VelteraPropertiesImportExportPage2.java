/*
 * Asks for the path of the project properties file to import from or export to, typed in or chosen
 * with a Browse dialog. Each text change and each browse result runs validatePage, which copies
 * the text into propFileName and sets the page state. An empty path is always rejected. On import
 * the file must also exist; on export any non-empty path is accepted. The wizard reads the result
 * through getPropFileName.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A Wizard page that allows to select the project properties file to import or export.
 */
public class VelteraPropertiesImportExportPage2 extends WizardPage {
	/**
	 * Refreshed from the text box on every validation, even when the text is then rejected, so it
	 * always holds the last text seen.
	 */
	private String propFileName;
	private Text propFileNameTxt;
	private Button browseBtn;
	/**
	 * True for import: the file must exist, the label names a source file and the dialog opens in
	 * OPEN mode.
	 */
	private boolean Import;

	/**
	 * Constructor for VelteraPropertiesImportExportPage2.
	 * 
	 * @param pageName
	 */
	public VelteraPropertiesImportExportPage2(String pageName, boolean isImport) {
		super(pageName, (isImport?"Import":"Export")+" Project Properties",
				null);
		this.Import = isImport;
	}

	/**
	 * @return the path name of the file
	 */
	public String getPropFileName() {
		return propFileName;
	}

	private boolean validatePage() {
		boolean ret = validatePropFileName();
		if (ret)
			setPageValid();
		return ret;
	}

	/**
	 * Method validatePropFileName.
	 * 
	 * @return boolean
	 */
	private boolean validatePropFileName() {
		// A page opened with an empty box fails here with the select-file message.
		propFileName = propFileNameTxt.getText();
		if (propFileName.length() == 0) {
			setPageInvalid(IsresourceBundle.getString("sel_propfile_lbl"));
			return false;
		}
		// For example, on import the path "a.iscoboloptions" with no such file gives "File
		// 'a.iscoboloptions' " followed by the not-exist message; on export the same path passes.
		if(Import && !(new File(propFileName)).exists()){
			setPageInvalid("File '"+propFileNameTxt.getText()+"' "
					+IsresourceBundle.getString("not_exist_msg"));
			return false;
		}
		return true;
	}

	/**
	 * Method setPageValid.
	 */
	protected void setPageValid() {
		setErrorMessage(null);
		setMessage(null);
		setPageComplete(true);
	}

	/**
	 * Method setPageInvalid.
	 * 
	 * @param errMsg
	 */
	protected void setPageInvalid(String errMsg) {
		setErrorMessage(errMsg);
		setMessage(null);
		setPageComplete(false);
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		container.setLayout(layout);

		Label label = new Label(container, SWT.NONE);
		if(this.Import)
			label.setText(IsresourceBundle.getString("src_propfile_lbl")+":");
		else
			label.setText(IsresourceBundle.getString("dst_propfile_lbl")+":");

		propFileNameTxt = new Text(container, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		propFileNameTxt.setLayoutData(gd);
		// Validating on every keystroke keeps propFileName and the Finish state in step with the
		// text.
		propFileNameTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});

		browseBtn = new Button(container, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));

		browseBtn.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent event) {
				FileDialog dlg = new FileDialog(getShell(),
						Import?SWT.OPEN:SWT.SAVE);
				// The second filter, "*.*", lets the user choose a file without the iscoboloptions
				// extension.
				dlg.setFilterExtensions(new String [] {"*.iscoboloptions","*.*"});
				String fName = dlg.open();
				// open returns null when the dialog is cancelled, so the text is left as it was.
				if (fName != null) {
					// setText fires the modify listener, which validates already; the next call
					// validates the same text again.
					propFileNameTxt.setText(fName);
					validatePage();
				}
			}
		});

		// The box is empty at this point, so the page opens incomplete.
		validatePage();
	}
}
