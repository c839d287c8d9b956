/*
 * Sets up the program wizard, adding a FileSettingsPage. The main page's file name is filled in
 * ahead of time with a name suggested for the default folder, using base "program" and extension
 * ".cbl".
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class VelteraNewProgramWizard extends VelteraNewFileWizard {

	protected FileSettingsPage createFileSettingsPage() {
    	// Gives back the existing page, so repeated calls do not build a second one.
    	if (settingsPage != null)
    		return settingsPage;
		return new FileSettingsPage();
	}

	protected WizardNewFileCreationPage createMainPage() {
    	if (mainPage != null)
    		return mainPage;
    	VelteraNewProgramPage mnp = new VelteraNewProgramPage(getSelection());
    	IProject project = getSelectedProject();
    	IContainer folder;
		try {
			folder = getDefaultFolder(project);
	    	// If the suggestion fails, the page is still returned, just without a filled-in name.
	    	try {
	    		mnp.setFileName(PluginUtilities.getSuggestedFileName(folder, "program", ".cbl"));
			} 
	    	catch (Exception e) {
			}
		} catch (CoreException e1) {
		}
    	return mnp;
	}

    protected void fileCreated(IFile newFile) {
    }
}
