/*
 * Export wizard for coverage sessions. addPages creates one page whose ExportCoverageSessionPanel
 * provides the controls. Once the panel's validate returns null, performFinish opens the coverage
 * view and asks it to export the selected sessions to the chosen file. The view is fetched inside
 * syncExec and returned through a one-element array, because a lambda cannot assign a local
 * variable.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.views.CoverageView;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class VelteraCoverageSessionExportWizard extends Wizard
                                         implements IExportWizard {
	private IWorkbench workbench;
    private MyWizardPage page;
    
	public VelteraCoverageSessionExportWizard() {
		setWindowTitle(IsresourceBundle.getString("export_cov_session_lbl"));
	}
	
    @Override
	public void init(IWorkbench aWorkbench, IStructuredSelection currentSelection) {
        workbench = aWorkbench;
	}

    @Override
	public boolean performFinish() {
        // A non-null result is an error message; returning false keeps the wizard open.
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
        // Null means showView threw and the exception was only printed, so the finish is refused
        // instead of dereferencing null.
        if (coverageView == null) {
        	return false;
        }
        coverageView.exportSessions(page.panel.getSelectedIndices(), page.panel.getFileName());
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
        ExportCoverageSessionPanel panel = new ExportCoverageSessionPanel(this);      

		MyWizardPage() {
			super("VelteraCoverageSessionExportPage", IsresourceBundle.getString("export_cov_session_lbl"), null);
		}

		public void createControl(Composite parent) {
	        Composite mainComposite = new Composite(parent, SWT.NONE);
		    panel.createDialogArea(mainComposite);
			setControl(mainComposite);
		}
	}
}
