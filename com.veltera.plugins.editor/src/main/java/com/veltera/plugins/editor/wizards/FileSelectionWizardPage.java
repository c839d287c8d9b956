/*
 * Wizard page for picking one file, in save or open mode, with a text field and a browse button.
 * Every edit and every browse result runs validatePage. An empty name shows the error message
 * given to the constructor, and in open mode a file that does not exist shows a not-exist message.
 * A valid name clears the messages and completes the page. fileName follows the text field after
 * each validation.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FileSelectionWizardPage extends WizardPage {

	private String label;
	private String errorMessage;
	private String[] filterExtensions;
	private boolean save;
	private String fileName;
	private Text fileNameTxt;
	private Button browseBtn;

	/**
	 * errorMessage is shown only for an empty name. save selects the dialog kind and skips the
	 * existence check.
	 */
	public FileSelectionWizardPage(String pageTitle,
			String description, String label, String errorMessage,
			String[] filterExtensions, boolean save) {
		super(pageTitle, description, null);
		this.label = label;
		this.errorMessage = errorMessage;
		this.filterExtensions = filterExtensions;
		this.save = save;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Before createControl the name is only stored and copied into the field on creation.
	 * Afterwards setText fires the modify listener, which revalidates.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
		if (fileNameTxt != null) {
			fileNameTxt.setText(this.fileName != null ? this.fileName : "");
		}
	}

	/**
	 * Only the valid case is handled here, because validateFileName already set the error and page
	 * state when it fails.
	 */
	private boolean validatePage() {
		boolean valid = validateFileName();
		if (valid) {
			setPageValid();
		}
		return valid;
	}

	private boolean validateFileName() {
		fileName = fileNameTxt.getText();
		if (fileName.length() == 0) {
			setPageInvalid(errorMessage);
			return false;
		}
		// In open mode, a relative name is resolved by java.io.File against the process working
		// directory.
		if (!save && !new File(fileName).exists()) {
			setPageInvalid("File '" + fileNameTxt.getText() + "' "
					+ IsresourceBundle.getString("not_exist_msg"));
			return false;
		}
		return true;
	}

	protected void setPageValid() {
		setErrorMessage(null);
		setMessage(null);
		setPageComplete(true);
	}

	protected void setPageInvalid(String errorMessage) {
		setErrorMessage(errorMessage);
		setMessage(null);
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite contents = new Composite(parent, SWT.NONE);
		setControl(contents);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		contents.setLayout(layout);
		
		Label lbl = new Label(contents, SWT.NONE);
		lbl.setText(label);

		fileNameTxt = new Text (contents, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		fileNameTxt.setLayoutData(gd);
		if (fileName != null) {
			fileNameTxt.setText(fileName);
		}
		fileNameTxt.addModifyListener((e) -> validatePage());

		browseBtn = new Button (contents, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		browseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)-> {
			FileDialog fileDialog = new FileDialog(getShell(), save ? SWT.SAVE : SWT.OPEN);
			fileDialog.setFilterExtensions(filterExtensions);
			String fname = fileDialog.open();
			if (fname != null) {
				fileNameTxt.setText(fname);
				validatePage();
			}
		}));
		// Initial validation, so an empty field starts with the error message and an incomplete
		// page.
		validatePage();
	}
}
