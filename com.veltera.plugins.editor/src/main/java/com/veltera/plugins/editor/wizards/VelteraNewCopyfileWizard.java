/*
 * Sets up the copy-file wizard: its one page is VelteraNewCopyfilePage, there is no settings page,
 * and there is no extra step after creation. The starting selection moves to the project's first
 * copy folder for its current setting mode.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class VelteraNewCopyfileWizard extends VelteraNewFileWizard {

    protected FileSettingsPage createFileSettingsPage() {
		// Returning null makes addPages skip the settings page and performFinish skip performOk.
		return null;
	}

	protected WizardNewFileCreationPage createMainPage() {
    	if (mainPage != null)
    		return mainPage;
        return new VelteraNewCopyfilePage(getSelection());
	}

    protected void fileCreated(IFile newFile) {
    }

	protected IContainer getDefaultFolder(IProject project) throws CoreException {
		IContainer[] folders = PluginUtilities.getCopyFolders(
				project, PluginUtilities.getCurrentSettingMode(project));
		// With no copy folders this returns null, so adjustSelection keeps the original selection.
		if (folders != null && folders.length > 0)
			return folders[0];
		return null;
	}


}
