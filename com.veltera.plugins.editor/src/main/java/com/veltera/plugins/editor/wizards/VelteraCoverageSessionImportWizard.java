/*
 * Import wizard for coverage sessions. addPages creates one page backed by an
 * ImportCoverageSessionPanel. performFinish first calls the panel's validate, which fills in the
 * file name, target project and new name. It then opens the coverage view on the UI thread through
 * syncExec, returns the view through a one-element array, and asks the view to import the session
 * with those three values.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.views.CoverageView;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class VelteraCoverageSessionImportWizard extends Wizard
                                         implements IImportWizard {
	private IWorkbench workbench;
    private MyWizardPage page;
    
	public VelteraCoverageSessionImportWizard() {
		setWindowTitle(IsresourceBundle.getString("import_cov_session_lbl"));
	}
	
    @Override
	public void init(IWorkbench aWorkbench, IStructuredSelection currentSelection) {
        workbench = aWorkbench;
	}

    @Override
	public boolean performFinish() {
        // validate must come first: it is what copies the widget values into the fields that the
        // getters below return.
        if (page.panel.validate() != null) {
        	return false;
        }
        CoverageView[] obj = new CoverageView[1];
        getShell().getDisplay().syncExec(() -> {
			try {
				obj[0] = (CoverageView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().showView("com.veltera.editor.views.Coverage");
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		});
        CoverageView coverageView = obj[0];
        // Null means showView threw and the exception was only printed, so the finish is refused.
        if (coverageView == null) {
        	return false;
        }
		coverageView.importSession(page.panel.getFileName(), page.panel.getProject(), page.panel.getNewName());
        return true;
	}
	  
	public IWorkbench getWorkbench() {
        return workbench;
    }

	/**
	 * The page must exist before performFinish, which reads page.panel without a null check.
	 */
	public void addPages() {
		page = new MyWizardPage();
		page.setWizard(this);
		addPage(page);
	}
	
	class MyWizardPage extends WizardPage {
        ImportCoverageSessionPanel panel = new ImportCoverageSessionPanel(this);      

		MyWizardPage() {
			super("VelteraCoverageSessionImportPage", IsresourceBundle.getString("import_cov_session_lbl"), null);
		}

		public void createControl(Composite parent) {
	        Composite mainComposite = new Composite(parent, SWT.NONE);
		    panel.createDialogArea(mainComposite);
			setControl(mainComposite);
		}
	}
}
