/*
 * Asks for the file that the workspace preferences will be exported to. The text box is the only
 * source of the path: each change copies it into prefFile and runs validatePage, and the Browse
 * button writes its result into the box. A path is accepted when it has a parent directory that
 * exists; the file itself is not checked. The wizard reads the path through getPreferenceFile.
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
 * A Wizard page that allows to select a file to export the workspace settings to.
 */
public class VelteraWorkspaceSettingsExportPage extends WizardPage {
	private Text prefFileTxt;
	/**
	 * Null until the text first changes, then always equal to the box's text, valid or not.
	 */
	private String prefFile;
	
	protected VelteraWorkspaceSettingsExportPage() {
		super("VelteraWorkspaceSettingsExportPage", // name 
		"Export Workspace settings", // title
		null); // default image descriptor
		
	}
	
	public String getPreferenceFile() {
		return this.prefFile;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		container.setLayout(layout);

		Label label1 = new Label(container, SWT.NONE);
		label1.setText(IsresourceBundle.getString("to_pref_file_lbl"));

		this.prefFileTxt = new Text(container, SWT.BORDER);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		// widthHint asks for a 500-pixel-wide box, while FILL_HORIZONTAL lets it stretch.
		gd1.widthHint = 500;
		this.prefFileTxt.setLayoutData(gd1);
		this.prefFileTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The field is updated before validation, so it also holds paths the page rejects.
				VelteraWorkspaceSettingsExportPage.this.prefFile = 
					VelteraWorkspaceSettingsExportPage.this.prefFileTxt.getText();
				validatePage();
			}
		});
		
		Button browseBtn = new Button(container, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));

		browseBtn.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent event) {
				FileDialog cesnaPathDlg = new FileDialog(getShell(), SWT.SAVE);
				// setOverwrite(true) makes the dialog ask for confirmation when the chosen file
				// already exists.
				cesnaPathDlg.setOverwrite(true);
				String [] filterExts = new String [] {"*.prefs"};
				cesnaPathDlg.setFilterExtensions(filterExts);
				String selectedFile = cesnaPathDlg.open();
				// A cancelled dialog returns null and leaves the text unchanged.
				if (selectedFile != null) {
					// setText fires the modify listener, which updates prefFile and validates, so
					// no separate call is needed here.
					VelteraWorkspaceSettingsExportPage.this.prefFileTxt.setText(selectedFile);
				}
			}
		});
	}

	protected void setPageValid() {
		setErrorMessage(null);
		setMessage(null);
		setPageComplete(true);
	}
	
	protected void setPageInvalid(String errMsg) {
		setErrorMessage(errMsg);
		setMessage(null);
		setPageComplete(false);
	}

	protected void validatePage() {		
		// For example, "out.prefs" has no parent part, so getParentFile returns null and the page
		// is invalid. "/tmp/out.prefs" passes when /tmp exists, whether or not the file exists.
		File prefFile = new File(this.prefFileTxt.getText());
		File parent = prefFile.getParentFile();
		if (parent==null || !parent.exists())
			setPageInvalid(IsresourceBundle.getString("invalid_path_lbl"));
		else
			setPageValid();
	}
}
