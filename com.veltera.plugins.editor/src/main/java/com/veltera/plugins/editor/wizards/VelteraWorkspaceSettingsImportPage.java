/*
 * Lets the user pick a preferences file to import, either by typing, by choosing one of the
 * recently exported paths, or by browsing. The combo is filled from the ';'-separated
 * "savedsettings" preference. Each change to its text copies the text into prefFile and
 * revalidates the page. The page is complete only when the text names an existing, readable
 * regular file. prefFile stays null until the combo's text first changes, so the wizard reads null
 * if nothing is entered.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.preferences.VelteraPreferenceInitializer;

import java.io.File;
import java.util.StringTokenizer;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * This class define the contents of the "Import workspace settings" WizarPage.
 */
public class VelteraWorkspaceSettingsImportPage extends WizardPage
{
	/**
	 * Holds the path text. Its modify listener is the only writer of prefFile.
	 */
	private Combo prefFileCmb;
	/**
	 * Mirrors the combo text after each modification. Null before the first one.
	 */
	private String prefFile;
	
	protected VelteraWorkspaceSettingsImportPage() 
	{
		super("VelteraWorkspaceSettingsImportPage", "Import Workspace Settings", null);
	}
	public String getPreferenceFile()
	{
		return prefFile;
	}
	
	@Override
	public void createControl(Composite parent) 
	{
		Composite composite = new Composite (parent, SWT.NULL);
		setControl(composite);
		GridLayout gridLayout = new GridLayout();
		// One row of three cells: label, combo, browse button.
		gridLayout.numColumns = 3;
		composite.setLayout(gridLayout);
		Label label = new Label (composite, SWT.NONE);
		label.setText(IsresourceBundle.getString("from_pref_file_lbl"));
		prefFileCmb = new Combo(composite, SWT.BORDER);
		GridData comboGridData = new GridData(GridData.FILL_HORIZONTAL);
		// The 500-pixel width hint widens the combo beyond its content size.
		comboGridData.widthHint = 500;
		prefFileCmb.setLayoutData(comboGridData);
		String savedSettings = VelteraPreferenceInitializer.getValueFromPreferences(
			"veltera.preferences.savedsettings", ""
		);
		// Each ';'-separated entry becomes one dropdown item, in stored order, so the newest
		// exported file appears first.
		StringTokenizer st = new StringTokenizer(savedSettings, ";");
		while(st.hasMoreTokens())
			prefFileCmb.add(st.nextToken());
		// Fires on typing, on picking a list item and on setText from Browse, so every route
		// updates prefFile and the validation.
		prefFileCmb.addModifyListener(e -> {
			prefFile = prefFileCmb.getText();
			validatePage();
		});
		Button browseBtn = new Button(composite, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		browseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter( e -> {
			FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
			fd.setFilterExtensions(new String[] { "*.prefs" });
			// Null when the dialog is cancelled. The combo then keeps its current text.
			String result = fd.open();
			if(result != null) {
				prefFileCmb.setText(result);
			}
		}));
	}
	/**
	 * Sets the page complete.
	 */
	protected void setPageValid() {
		setErrorMessage(null);
		// Clears any informational message as well as the error, so only the default page
		// description remains.
		setMessage(null);
		setPageComplete(true);
	}

	/**
	 * Sets the page invalid setting the specific error message.
	 *
	 * @param errMsg the specific error message to be displayed
	 */
	protected void setPageInvalid(String errMsg) {
		setErrorMessage(errMsg);
		setMessage(null);
		setPageComplete(false);
	}
	
	/**
	 * Validate the page contents.
	 */
	protected void validatePage() {
		// An empty or relative path resolves against the process working directory. It passes only
		// if the result is an existing, readable regular file, so directories fail.
		File f = new File(prefFileCmb.getText());
		if(f.exists() && f.isFile() && f.canRead()) setPageValid();
		else setPageInvalid(IsresourceBundle.getString("invalid_path_lbl"));
	}
}
