package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.dialogs.InstalledisCOBOLPanel;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page for selecting a installed velteRa to use.
 * 
 */
public class InstalledisCOBOLPage extends PropertyPage implements IWizardPage {
	/**
	 * Property page also usable as a wizard page. It is always complete, so a wizard can always
	 * move past it.
	 */
	private IWizard wizard;
	private IWizardPage prevPage, nextPage;
	private InstalledisCOBOLPanel panel;
    
	/**
	 * Constructor for the PreferencePage.
	 */
	public InstalledisCOBOLPage() {
		super();
	}

	/**
	 * @see IWizardPage#canFlipToNextPage()
	 */
	public boolean canFlipToNextPage() {
		return true;
	}

	/**
	 * Return the name of the page
	 * 
	 * @see IWizardPage#getName()
	 */
	public String getName() {
		return "Installed velteRa";
	}

	/**
	 * Returns the wizard that this page is associated with.
	 * 
	 * @see IWizardPage#getWizard()
	 */
	public IWizard getWizard() {
		return wizard;
	}

	/**
	 * @see PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		super.performDefaults();
		// Requires createContents to have run first, because panel is null before then.
		panel.performDefaults(getProject());
	}

	/**
	 * Associates the page with the wizard.
	 * 
	 * @see IWizardPage#setWizard(org.eclipse.jface.wizard.IWizard)
	 */
	public void setWizard(IWizard newWizard) {
		this.wizard = newWizard;
	}

	/**
	 * Sets next page
	 * 
	 * @see IWizardPage#setNextPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	public void setNextPage(IWizardPage page) {
		nextPage = page;
	}

	/**
	 * Gets next page
	 * 
	 * @see IWizardPage#getNextPage()
	 */
	public IWizardPage getNextPage() {
		return nextPage;
	}

	/**
	 * Sets the previous page.
	 * 
	 * @see IWizardPage#setPreviousPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	public void setPreviousPage(IWizardPage page) {
		prevPage = page;
	}

	/**
	 * Returns the previous page
	 * 
	 * @see IWizardPage#getPreviousPage()
	 */
	public IWizardPage getPreviousPage() {
		return prevPage;
	}

	/**
	 * Determines if the page is complete.
	 * 
	 * @see IWizardPage#isPageComplete()
	 */
	public boolean isPageComplete() {
		return true;
	}

	/**
	 * Returns null when the element cannot be cast or adapted to a project. The panel receives
	 * that null unchanged.
	 */
	protected IProject getProject() {
		IProject project = null;
		try {
			project = PluginUtilities.castOrAdapt(getElement(), IProject.class);
		} catch (ClassCastException e) {
			project = null;
		}
		return project;
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	public Control createContents(Composite parent) {
		panel = new InstalledisCOBOLPanel(parent, getProject());
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		return panel;
	}
	
	public boolean isValid() {
		return true;
	}

	/**
	 * @see PreferencePage#performOk()
	 */
	public boolean performOk() {
		// Always reports the project options as modified.
		panel.performOk(getProject(), true);
		return true;
	}
	
	public boolean performOk(IProject project) {
		return performOk(project, true);
	}
	
	/**
	 * Returns true whatever the panel does, so applying this page never blocks closing.
	 */
	public boolean performOk(IProject project, boolean prjOptionsModified) {
		panel.performOk(project, prjOptionsModified);
		return true;
	}
}
