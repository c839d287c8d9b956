/*
 * Builds the first page of the new-project wizard. Its title and description come from the
 * resource bundle and a suggested project name is filled in.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class VelteraNewProjectPage extends WizardNewProjectCreationPage {

	public VelteraNewProjectPage() {
		super("IscobolNewProjectPage1");
		setTitle(IsresourceBundle.getString("new_project_title"));
		setDescription(IsresourceBundle.getString("new_project_desc"));
		setInitialProjectName(PluginUtilities.getSuggestedProjectName());
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// Completeness is worked out again once the controls exist, so a valid suggested name
		// makes the page complete at once.
		setPageComplete(validatePage());
	}
}
