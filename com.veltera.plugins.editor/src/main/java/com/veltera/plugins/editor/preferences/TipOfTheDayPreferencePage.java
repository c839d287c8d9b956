/*
 * Preference page with two checkboxes bound to the plugin's preference store: one for showing the
 * tip of the day and one for remembering the dialog's bounds. init sets the store before
 * createContents builds and loads the editors. performOk writes both values and deletes the saved
 * dialog settings file when remembering is off; performDefaults only resets what the editors
 * display.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.tipoftheday.TipOfTheDayDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The TipOfTheDayPreferencePage is the preference page for TipOfTheDayDialog.
 */
public class TipOfTheDayPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Created in createContents; performOk and performDefaults rely on that having run first.
	 */
	private BooleanFieldEditor showTipOfTheDayEditor,
	rememberBoundsEditor;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		showTipOfTheDayEditor = new BooleanFieldEditor(
				"veltera.tipoftheday.show", IsresourceBundle
				.getString("show_tip_of_the_day_lbl"), composite); //$NON-NLS-1$
		showTipOfTheDayEditor.setPage(this);
		showTipOfTheDayEditor.setPreferenceStore(getPreferenceStore());
		// Loading fills the checkbox with the value currently held in the store.
		showTipOfTheDayEditor.load();
		
		rememberBoundsEditor = new BooleanFieldEditor(
				"veltera.tipoftheday.rememberbounds", IsresourceBundle
				.getString("rem_dialog_bounds_lbl"), composite); //$NON-NLS-1$
		rememberBoundsEditor.setPage(this);
		rememberBoundsEditor.setPreferenceStore(getPreferenceStore());
		rememberBoundsEditor.load();

		return composite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// The workbench calls init before createContents, so the editors bind to the plugin's
		// store.
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	public boolean performOk() {
		showTipOfTheDayEditor.store();
		rememberBoundsEditor.store();
		// With remembering off, the saved bounds file in the state location is removed.
		if (!rememberBoundsEditor.getBooleanValue()) {
			deleteTipOfTheDayDialogSettingsFile();
		}
		return super.performOk();
	}
	
	/**
	 * Deletes the saved dialog settings file from the plugin state location, if present.
	 */
	private void deleteTipOfTheDayDialogSettingsFile() {
		File stateLoc = PluginUtilities.getStateLocation();
		// A null state location or a missing file means nothing is deleted, and the result of
		// delete is ignored.
		if(stateLoc != null){
			File f = new File(stateLoc.getAbsolutePath() + File.separator + TipOfTheDayDialog.SETTINGS_FILENAME);
			if(f.exists()){
				f.delete();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Only the checkboxes change here; the store is written when performOk calls store.
		showTipOfTheDayEditor.loadDefault();
		rememberBoundsEditor.loadDefault();
	}
}
