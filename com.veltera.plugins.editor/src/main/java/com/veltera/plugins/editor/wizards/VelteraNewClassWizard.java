/*
 * Builds a three-page new-class wizard: the file page, the class details page and a file settings
 * page, linked through previous-page pointers. Finish needs both the base wizard's conditions and
 * a complete class details page. getClassPage and getClassPage2 let the two class pages read each
 * other.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class VelteraNewClassWizard extends VelteraNewFileWizard {

	private VelteraNewClassPage2 classPage;
	
	/**
	 * Default constructor
	 */
	public VelteraNewClassWizard() {
		super();
	}

	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		try	{
			// A CoreException is ignored so the pages are still created.
			adjustSelection();
		} catch (CoreException e) {}
		
		mainPage = createMainPage();
		mainPage.setWizard(this);
		addPage(mainPage);
		
		classPage = new VelteraNewClassPage2();
		addPage(classPage);
		classPage.setWizard(this);		
		classPage.setPreviousPage(mainPage);
		
		settingsPage = createFileSettingsPage();
		settingsPage.setWizard(this);
		settingsPage.setPreviousPage(classPage);
		addPage(settingsPage);
	}

	public boolean canFinish() {
		return super.canFinish() && classPage.isPageComplete();
	}
	
	protected WizardNewFileCreationPage createMainPage() {
		// Returns the existing page, so repeated calls reuse it.
		if (mainPage != null) {
			return mainPage;
		}
		VelteraNewClassPage page = new VelteraNewClassPage(getSelection());
		IProject proj = getSelectedProject();
		
		try {
			// Suggests a "class" file name with a .cbl extension in the default folder; on failure
			// no name is set.
			page.setFileName(PluginUtilities.getSuggestedFileName(
					getDefaultFolder(proj), "class", ".cbl"));
		} catch (CoreException e) {}

		return page;
	}

	protected FileSettingsPage createFileSettingsPage() {
		if (settingsPage != null)
			return settingsPage;
		return new FileSettingsPage();
	}
	
	/**
	 * Left empty: no extra step after the file is created.
	 */
	protected void fileCreated(IFile f) {
	}
	
	VelteraNewClassPage getClassPage()
	{
		// This cast holds because createMainPage builds an VelteraNewClassPage.
		return (VelteraNewClassPage)mainPage;
	}
	
	VelteraNewClassPage2 getClassPage2()
	{
		return classPage;
	}
}
