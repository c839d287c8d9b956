/*
 * Hosts an EasyDBSettingsPanel inside a scrolling area and passes defaults, validation and saving
 * through to it, for use both as a property page and as a wizard page. createContents decides what
 * backs the panel: if the page's element casts or adapts to an IProject, the panel works on that
 * project's properties; otherwise it is bound to the plugin preference store. The hosting wizard
 * sets the navigation fields, which are only stored and returned here. The completion and
 * next-page checks both go through validate.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class EasyDBSettingsPage extends PropertyPage implements IWizardPage {
	private EasyDBSettingsPanel panel;
	private IWizard wizard;
	private IWizardPage prevPage, nextPage;
	
	public EasyDBSettingsPage() {
		super();
	}
	
	public boolean canFlipToNextPage() {
		return validate();
	}

	/**
	 * Returns false until createContents has run, because panel is only assigned there; after that
	 * the panel decides.
	 */
	private boolean validate() {
		if (panel != null) {
			return panel.isValid();
		} else {
			return false;
		}	
	}
	
	public String getName() {
		return ""; //$NON-NLS-1$
	}
	
	public IWizard getWizard() {
		return wizard;
	}

	/**
	 * @see PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		super.performDefaults();
		if (panel != null) {
			panel.performDefaults();
		}
	}

	public void setWizard(IWizard newWizard) {
		this.wizard = newWizard;
	}

	public void setNextPage(IWizardPage page) {
		nextPage = page;
	}

	public IWizardPage getNextPage() {
		return nextPage;
	}

	public void setPreviousPage(IWizardPage page) {
		prevPage = page;
	}

	public IWizardPage getPreviousPage() {
		return prevPage;
	}

	public boolean isPageComplete() {
		return validate();
	}
	
	/**
	 * A ClassCastException from the adapt helper is handled like an element that is not a project,
	 * so the result is null.
	 */
	private IProject castOrAdaptProject() {
		IProject project = null;
		try {
			project = PluginUtilities.castOrAdapt(getElement(), IProject.class);
		} catch (ClassCastException e) {
			project = null;
		}
		return project;
	}
	
	public Control createContents(Composite parent) {
		setTitle("EasyDB");
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout());
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(main, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);	
		Composite panelComp= new Composite(scrolledComposite, SWT.NONE);
		scrolledComposite.setContent(panelComp);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		final IProject project = castOrAdaptProject();
		if (project != null) {
			panel = new EasyDBSettingsPanel(panelComp, project, null);
		} else {
			panel = new EasyDBSettingsPanel(panelComp, this, VelteraEditorPlugin.getDefault().getPreferenceStore());
		}
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Asks for a 600-pixel-high scrolled area, so a tall panel scrolls instead of stretching
		// the dialog.
		gd.heightHint = 600;
		scrolledComposite.setLayoutData(gd);
		
	    // On each resize, sets the content's minimum size from its preferred size at the current
	    // client width, so the panel wraps to that width and scrolls vertically only as far as its
	    // height at that width.
	    scrolledComposite.addControlListener(ControlListener.controlResizedAdapter(e -> {
	            scrolledComposite.setMinSize(panelComp.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT));
	    }));
	    
		return main;
	}
	
	public boolean isValid() {
		return validate();
	}

	public boolean performOk() {
		// Uses the page's own element as the project and always asks for a save.
		return performOk(castOrAdaptProject(), true);
	}
	
	public boolean performOk(IProject project, boolean saveCopies) {
		return performOk(project, saveCopies, true);
	}
	
	/**
	 * Writes the panel's values into the project and, when save is true, persists the project
	 * options. With a null project nothing is written, and the result is true in every case.
	 */
	public boolean performOk(IProject project, boolean saveCopies, boolean save) {
		if (project != null) {		
			panel.performOk(project);
			if (save) {
				PluginUtilities.saveProjectOptions(project);
			}
		}
		return true;
	}
}
