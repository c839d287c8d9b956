/*
 * Lets the user choose a coverage session from a modal list and passes the chosen index to the
 * active CoverageView. The list is built from CoverageManager's session array in order, so a tree
 * item's index equals that session's array index, and the current session starts highlighted. The
 * result is carried in the dialog's selIdx field, which is read after open returns.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageSession;
import com.veltera.plugins.editor.views.CoverageView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class SelectCoverageSessionHandler extends AbstractHandler {

	public SelectCoverageSessionHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		// The command does nothing unless the active part is a CoverageView, which later receives
		// the selection.
		if (!(part instanceof CoverageView)) {
			return null;
		}
		class MyDialog extends Dialog {
			Tree tree;
			/**
			 * Stays -1 when the dialog is cancelled or when OK is pressed with nothing selected.
			 */
			int selIdx = -1;
			MyDialog(Shell parentShell) {
				super(parentShell);
			}

			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText(IsresourceBundle.getString("select_cov_session_lbl"));
			}

			public void okPressed() {
				// The index must be read before super.okPressed closes the dialog, because closing
				// disposes the tree.
				if (tree.getSelectionCount() > 0) {
					selIdx = tree.indexOf(tree.getSelection()[0]);
				}
				super.okPressed();
			}
			protected Control createDialogArea(Composite parent) {
				Composite composite = (Composite) super
						.createDialogArea(parent);
				GridLayout layout = new GridLayout();
				layout.numColumns = 1;
				composite.setLayout(layout);

				Label label = new Label(composite, SWT.NONE);
				label.setText(IsresourceBundle.getString("select_cov_session_lbl"));

				tree = new Tree(composite, SWT.BORDER | SWT.SINGLE);
				GridData td = new GridData();
				td.widthHint = 500;
				td.heightHint = 300;
				tree.setLayoutData(td);
				CoverageSession[] cses = CoverageManager.getInstance()
						.getSessions();
				CoverageSession ses = CoverageManager.getInstance()
						.getSelectedSession();
				TreeItem sel = null;
				for (CoverageSession s : cses) {
					TreeItem ti = new TreeItem(tree,SWT.NONE);
					ti.setText(s.toString());
					ti.setImage(VelteraEditorPlugin.getDefault()
							.getImageProvider().getImage("/session.png"));
					// Sessions are matched by identity, so the highlight appears only if the
					// selected session is the same object as an array element.
					if (s == ses) {
						sel=ti;
					}
				}
				if (sel != null) {
					tree.setSelection(sel);
				}
				return composite;
			}

		}
		MyDialog dialog = new MyDialog(part.getSite().getShell());
		// A JFace Dialog opens blocking, so selIdx is final by the time the next line runs.
		dialog.open();
		if (dialog.selIdx >= 0) {
			((CoverageView)part).selectSession(dialog.selIdx);
		}
		return null;
	}
}
