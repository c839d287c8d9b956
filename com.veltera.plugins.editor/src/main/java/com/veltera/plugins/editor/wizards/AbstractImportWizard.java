/*
 * Wires an AbstractImportPage into an import wizard: init stores the workbench and selection, and
 * addPages passes them to the page the subclass creates. On finish, the plugin's importing flag is
 * raised while the page starts its file creation. The result is whether the page is complete,
 * since the import itself runs as a background job.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public abstract class AbstractImportWizard extends Wizard implements IImportWizard {

    private IWorkbench workbench;
    private IStructuredSelection selection;
    protected AbstractImportPage page;
    private String title;

    public AbstractImportWizard(String title) {
        this.title = title;
        setWindowTitle(title);
    }

    /**
     * The importing flag is set while the files are created. The finally block restores the
     * previous value even if createFiles throws.
     */
    public boolean performFinish() {
        boolean importingInProgress = VelteraEditorPlugin.getDefault()
                .isImportingInProgress();
        try {
            VelteraEditorPlugin.getDefault()
                    .setImportingInProgress(true);
            page.createFiles();
        } finally {
            VelteraEditorPlugin.getDefault()
                    .setImportingInProgress(importingInProgress);
        }
        return page.isPageComplete();
    }

    /**
     * True while an import is in progress.
     */
    public static boolean isImporting() {
        return VelteraEditorPlugin.getDefault().isImportingInProgress();
    }

    public abstract void refreshNavigatorView(IProject ip);

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.workbench = workbench;
        this.selection = selection;
    }

    protected abstract AbstractImportPage createPage(String title);

    /**
     * The page must get the workbench and selection through init before it is added, because its
     * createControl reads the selection to preselect the destination.
     */
    public void addPages() {
        page = createPage(title);
        page.init(workbench, selection);
        page.setWizard(this);
        addPage(page);
    }
}
