/*
 * Imports a coverage session into the active coverage view. When the active part is a
 * CoverageView, execute opens a local dialog that wraps an ImportCoverageSessionPanel. After the
 * dialog closes, it passes the panel's file name, project and new name to the view's
 * importSession.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.CoverageView;
import com.veltera.plugins.editor.wizards.ImportCoverageSessionPanel;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ImportCoverageSessionHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if (!(part instanceof CoverageView)) {
            return null;
        }
        // Local dialog class whose panel field is read after open() returns, to collect what the
        // user entered.
        class MyDialog extends Dialog {
            ImportCoverageSessionPanel panel = new ImportCoverageSessionPanel();
            MyDialog(Shell shell) {
                super(shell);
            }
            @Override
            protected void configureShell(Shell shell) {
                super.configureShell(shell);
                shell.setText(IsresourceBundle.getString("import_cov_session_lbl"));
            }
            @Override
            public void okPressed() {
                // Validation errors are logged and keep the dialog open, and a null message lets
                // OK close it.
                String errMsg = panel.validate();
                if (errMsg != null) {
                	PluginUtilities.logError(errMsg);
                } else {
                    super.okPressed();
                }
            }
            protected Control createDialogArea(Composite parent) {
                Composite comp = (Composite) super.createDialogArea(parent);
                panel.createDialogArea(comp);
                return comp;
            }
        }
        MyDialog dialog = new MyDialog(part.getSite().getShell());
        dialog.open();
        // The import runs only when the panel reports a project, so it is skipped if no project
        // was chosen.
        if (dialog.panel.getProject() != null) {
            ((CoverageView) part).importSession(
                    dialog.panel.getFileName(),
                    dialog.panel.getProject(),
                    dialog.panel.getNewName());
        }
		return null;		
	}
}
