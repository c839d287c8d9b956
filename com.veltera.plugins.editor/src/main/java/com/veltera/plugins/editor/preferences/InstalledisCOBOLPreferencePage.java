/*
 * Preference page that hands all its UI and storage to an InstalledisCOBOLPanel. init selects the
 * plugin's preference store, createContents builds the panel on that store, and performOk and
 * performDefaults forward to the panel with null as the first argument. Both of those rely on
 * createContents having already set the panel field.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.dialogs.InstalledisCOBOLPanel;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class InstalledisCOBOLPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	private InstalledisCOBOLPanel panel;
	
	public void init(IWorkbench workbench) {
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}

	protected Control createContents(Composite parent) {
		panel = new InstalledisCOBOLPanel(parent, getPreferenceStore());
		return panel;
	}

	public boolean performOk() {
		panel.performOk(null, true);
		return super.performOk();
	}

	protected void performDefaults() {
		panel.performDefaults(null);
	}
	
}
