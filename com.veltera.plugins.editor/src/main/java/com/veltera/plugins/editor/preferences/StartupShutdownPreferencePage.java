/*
 * Builds a preference page with No or Prompt choices for importing and exporting workspace
 * settings, a count of recent settings and the list of recent settings. createContents reads each
 * value through the static getters of VelteraPreferenceInitializer and fills the radio buttons, a
 * spinner and a list; performOk writes them back through its setters. The list is stored as one
 * semicolon-joined string and split again on load. performDefaults only resets the widgets.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;

import java.util.StringTokenizer;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for prompting on import and export of workspace settings, and for the list of
 * recently saved settings. All values are read and written through VelteraPreferenceInitializer,
 * not through the page's preference store.
 */
public class StartupShutdownPreferencePage extends PreferencePage	implements IWorkbenchPreferencePage {
	/**
	 * Index 0 is No, stored as 1; index 1 is Prompt, stored as 2.
	 */
	private Button importBtn[];
	/**
	 * Uses the same 1/2 encoding as importBtn.
	 */
	private Button exportBtn[];
	/**
	 * The number of recent settings to keep, limited by the spinner to 5 through 20.
	 */
	private Spinner numSettingsSpinner;
	/**
	 * Each item is one saved setting, and performOk joins the items with ';' when storing.
	 */
	private List settingsList;

	/* (non-Javadoc)
	 * From PreferencePage
	 */
	protected Control createContents(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		main.setLayout(layout);
		Group group = new Group(main, SWT.NONE);
		group.setText(IsresourceBundle.getString("import_workspace_settings_lbl"));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout1 = new GridLayout();
	    layout1.numColumns = 2;
	    group.setLayout(layout1);
	    importBtn = new Button[2];
		importBtn[0] = new Button(group, SWT.RADIO);
		importBtn[0].setText("No");
		importBtn[1] = new Button(group, SWT.RADIO);
		importBtn[1].setText("Prompt");
		Group group1 = new Group(main, SWT.NONE);
		group1.setText(IsresourceBundle.getString("export_workspace_settings_lbl"));
		group1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout4 = new GridLayout();
	    layout4.numColumns = 2;
	    group1.setLayout(layout4);
		exportBtn = new Button[3];
		exportBtn[0] = new Button(group1, SWT.RADIO);
		exportBtn[0].setText("No");
		exportBtn[1] = new Button(group1, SWT.RADIO);
		exportBtn[1].setText("Prompt");
		Composite composite = new Composite(main, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		Label label = new Label(composite, SWT.NONE);
		label.setText(IsresourceBundle.getString("number_of_recent_settings_lbl") + ":");
		numSettingsSpinner = new Spinner(composite, SWT.BORDER);
		Group group6 = new Group(main, SWT.NONE);
		group6.setText(IsresourceBundle.getString("recent_settings_lbl"));
		group6.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout8 = new GridLayout();
	    layout8.numColumns = 2;
	    group6.setLayout(layout8);
		settingsList = new List(group6, SWT.MULTI | SWT.BORDER);
		GridData gridData5 = new GridData(GridData.FILL_HORIZONTAL);
		gridData5.heightHint = 250;
		settingsList.setLayoutData(gridData5);
		Button tmpBtn = new Button(group6, SWT.PUSH);
		tmpBtn.setText(IsresourceBundle.getString("remove_lbl"));
		GridData gridData6 = new GridData();
		gridData6.verticalAlignment = SWT.TOP;
		tmpBtn.setLayoutData(gridData6);
		// Removes all selected items at once; the preferences change only in performOk.
		tmpBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> 
			settingsList.remove(settingsList.getSelectionIndices())));
		int numSMSettings = 5;
		numSMSettings = VelteraPreferenceInitializer.getValueFromPreferences(
				"veltera.preferences.numsavedsettings", numSMSettings);
		// Arguments are selection, minimum 5, maximum 20, no decimal digits, step 1 and page step
		// 5.
		numSettingsSpinner.setValues(numSMSettings, 5, 20, 0, 1, 5);
		String smSettings = "";
		smSettings = VelteraPreferenceInitializer.getValueFromPreferences(
				"veltera.preferences.savedsettings", smSettings);
		// StringTokenizer skips empty tokens, so an empty string or a doubled ';' adds no blank
		// items.
		StringTokenizer stkz = new StringTokenizer(smSettings, ";");
		while (stkz.hasMoreTokens()) {
			settingsList.add(stkz.nextToken());
		}
		int importSettings = 1;
		importSettings = VelteraPreferenceInitializer.getValueFromPreferences(
				"veltera.preferences.importsettings", importSettings);
		// A stored 1 selects No; any other value selects Prompt.
		if (importSettings == 1) importBtn[0].setSelection(true);
		else importBtn[1].setSelection(true);
		int exportSettings = 1;
		exportSettings = VelteraPreferenceInitializer.getValueFromPreferences(
				"veltera.preferences.exportsettings", exportSettings);
		// Same decoding as the import choice.
		if (exportSettings == 1) exportBtn[0].setSelection(true);
		else exportBtn[1].setSelection(true);
		return main;
	}
	
	/* (non-Javadoc)
	 * From IWorkbenchPreferencePage 
	 */
	@Override
	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Performs special processing when this page's Apply button has been pressed.
	 * This method records the user's changes to the preference store.
	 */
	@Override
	public boolean performOk() {
		// Starts at 2 (Prompt) and becomes 1 only when No is selected, which matches the decoding
		// in createContents.
		int importSett = 2;
		if (importBtn[0].getSelection()) importSett = 1; 		
		VelteraPreferenceInitializer.setValueToPreferences(
				"veltera.preferences.importsettings", importSett);
		int exportSett = 2;
		if (exportBtn[0].getSelection()) exportSett = 1; 		
		VelteraPreferenceInitializer.setValueToPreferences(
				"veltera.preferences.exportsettings", exportSett);
		int numSettings = numSettingsSpinner.getSelection();
		VelteraPreferenceInitializer.setValueToPreferences(
				"veltera.preferences.numsavedsettings", numSettings);
		// A separator goes only between items, e.g. a and b become a;b, and an empty list stores
		// an empty string. An item that contains ';' loads back as several items.
		String[] smSettings = settingsList.getItems();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < smSettings.length; i++) {
			if (sb.length() != 0) {
				sb.append(';');
			}
			sb.append(smSettings[i]);
		}
		VelteraPreferenceInitializer.setValueToPreferences(
				"veltera.preferences.savedsettings", sb.toString());
		return super.performOk();
	}

	/**
	 * Sets the default values of the preferences.
	 */
	@Override
	protected void performDefaults() {
		// Resets to No, No, 5 and an empty list; nothing is written until performOk, which would
		// then store the empty list.
		importBtn[0].setSelection(true);
		exportBtn[0].setSelection(true);
		importBtn[1].setSelection(false);
		exportBtn[1].setSelection(false);
		numSettingsSpinner.setSelection(5);
		settingsList.removeAll();
	}
	
}
