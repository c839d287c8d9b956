package com.veltera.plugins.editor.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;

/**
 * Hooks called by VelteraPreferencePage: init at construction, then createContents, then performOk
 * or performDefaults.
 */
public interface VelteraPreferencePageExtension {
	public void init(PreferencePage prefPage);
	public void createContents(Composite miscGroup);
	public void performOk();
	public void performDefaults();
}
