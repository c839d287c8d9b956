/*
 * Lets the user merge coverage sessions from the coverage view. The command does nothing unless
 * the active part is a CoverageView. It opens a modal dialog that lists every session from
 * CoverageManager with a checkbox, and asks for a name for the merged session. When the dialog is
 * confirmed, the checked row positions and the name are passed to the view's mergeSessions.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageSession;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.CoverageView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class MergeCoverageSessionsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		// Any other active part ends the command quietly, so no dialog is shown.
		if ( !(part instanceof CoverageView) ) {
			return null;
		}

		// The dialog is a local class, so it can reach the handler's static getDefaultName while
		// keeping its fields private to this command.
		class MyDialog extends Dialog {
			Tree tree;
			Text text;			
			/**
			 * Stays null unless okPressed gets past its check. After open() returns, a null here
			 * means the user cancelled or closed the dialog, and the caller then skips the merge.
			 */
			int[] selIdxs;
			String newName;
			public MyDialog(Shell parentShell) {
				super(parentShell);
			}
			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(IsresourceBundle.getString("select_mrg_cov_sessions_lbl"));
			}
			@Override
			public void okPressed() {
				List<Integer> sel = new ArrayList<Integer>();
				TreeItem[] items = tree.getItems();
				for (int i=0; i<items.length; i++) {
					if ( items[i].getChecked() ) {
						// Only the row position is stored. It lines up with a session only because
						// the tree was filled in the same order as getSessions().
						sel.add(i);
					}
				}
				// With fewer than two rows checked, an error is logged and okPressed returns
				// before super.okPressed(). The dialog therefore stays open and selIdxs keeps its
				// old value.
				if ( sel.size() < 2 ) {
					PluginUtilities.logError(IsresourceBundle.getString("select_mrg_cov_sessions_lbl"));
					return;
				}
				selIdxs = new int[sel.size()];
				for (int i=0; i<sel.size(); i++) {
					selIdxs[i] = sel.get(i);
				}
				newName = text.getText();
				// The field starts filled with the default name, but the user may clear it. An
				// empty field falls back to that default rather than giving an empty name.
				if ( newName.length() == 0 ) {
					newName = getDefaultName();
				}
				super.okPressed();
			}
			@Override
			protected Control createDialogArea(Composite parent) {
				Composite comp = (Composite)super.createDialogArea(parent);
				GridLayout grid = new GridLayout();
				grid.numColumns = 2;
				comp.setLayout(grid);

				Label label = new Label(comp, SWT.NONE);
				label.setText(IsresourceBundle.getString("merged_session_name_lbl")+":");
				
				text = new Text(comp, SWT.BORDER);
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				text.setLayoutData(gd);
				text.setText(getDefaultName());
				
				label = new Label(comp, SWT.NONE);
				label.setText(IsresourceBundle.getString("select_mrg_cov_sessions_lbl"));
				gd = new GridData();
				gd.horizontalSpan = 2;
				label.setLayoutData(gd);

				// SWT.CHECK puts a checkbox on each row. The checked state is separate from the
				// single-row selection, and okPressed reads only the checked state.
				tree = new Tree(comp, SWT.CHECK|SWT.BORDER|SWT.SINGLE);
				gd = new GridData();
				gd.widthHint = 500;
				gd.heightHint = 300;
				gd.horizontalSpan = 2;
				tree.setLayoutData(gd);
				for (CoverageSession session : CoverageManager.getInstance().getSessions()) {
					TreeItem item = new TreeItem(tree, SWT.NONE);
					item.setText(session.toString());
					item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/session.png"));
					// Every session starts checked, so pressing OK right away merges all sessions,
					// provided there are at least two.
					item.setChecked(true);
				}
				
		        // This inner two-column composite spans both outer columns and holds the
		        // select-all and deselect-all buttons side by side.
		        Composite c = new Composite(comp, SWT.NONE);
		        grid = new GridLayout();
		        grid.numColumns = 2;
		        c.setLayout(grid);
		        gd = new GridData();
		        gd.horizontalSpan = 2;
		        c.setLayoutData(gd);
		        
		        Button button1 = new Button(c, SWT.PUSH);
		        button1.setText(IsresourceBundle.getString("select_all_lbl"));
		        button1.addSelectionListener(new SelectionAdapter() {
		            @Override
		            public void widgetSelected(SelectionEvent event) {
		            	TreeItem[] items = tree.getItems();
		            	for (TreeItem item : items) {
		            		item.setChecked(true);
		            	}
		            }
		        });
		        Button button2 = new Button(c, SWT.PUSH);
		        button2.setText(IsresourceBundle.getString("deselect_all_lbl"));
		        button2.addSelectionListener(new SelectionAdapter() {
		            @Override
		            public void widgetSelected(SelectionEvent event) {
		            	TreeItem[] items = tree.getItems();
		            	for (TreeItem item : items) {
		            		item.setChecked(false);
		            	}
		            }
		        });
				return comp;
			}
		}
		// open() blocks until the dialog closes, so selIdxs and newName are final when they are
		// read below.
		MyDialog dialog = new MyDialog(part.getSite().getShell());
		dialog.open();
		if ( dialog.selIdxs != null ) {
			((CoverageView)part).mergeSessions(dialog.newName, dialog.selIdxs);
		}
		return null;
	}
	/**
	 * Gives both the initial text of the name field and the fallback used when that field is left
	 * empty.
	 */
	private static String getDefaultName() {
		return IsresourceBundle.getString("merged_lbl");
	}
}
