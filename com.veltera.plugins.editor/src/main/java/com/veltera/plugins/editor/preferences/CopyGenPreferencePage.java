/*
 * Parent preference page with no settings of its own. It shows only a label taken from the
 * see_subpages_lbl resource and uses no preference store.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CopyGenPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Nothing to set up, since the page holds no values.
	 */
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Label seeSubpages = new Label(parent, SWT.NONE);
		seeSubpages.setText(IsresourceBundle.getString("see_subpages_lbl"));
		return seeSubpages;
	}
	
}
