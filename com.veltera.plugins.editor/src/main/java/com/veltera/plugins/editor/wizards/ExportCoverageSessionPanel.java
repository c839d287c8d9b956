/*
 * Builds a form that lists every coverage session as a checked tree item, with select and deselect
 * buttons and a file name field with a browse button. Every edit recomputes an error message. If a
 * DialogPage was given, the message is pushed to it and, for a WizardPage, also decides page
 * completion. validate then takes a snapshot of the checked indices and the file name.
 * createDialogArea must run before validate, and getSelectedIndices and getFileName return null
 * until validate succeeds once.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageSession;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ExportCoverageSessionPanel {
	private Tree tree;
	private Text fileNameTxt;
	/**
	 * Snapshot taken by validate; both stay null until a validate call finds no error.
	 */
	private int[] selIdxs;
	private String fileName;

	/**
	 * Recomputed by setErrorMessage after every checkbox, button or text change; null means the
	 * form is complete.
	 */
	private String errorMessage;
	private DialogPage dialogPage;

	public ExportCoverageSessionPanel() {
		// Without a dialog page, messages are only kept in errorMessage and never shown.
		this(null);
	}
	
	public ExportCoverageSessionPanel(DialogPage dialogPage) {
		this.dialogPage = dialogPage;
	}

	/**
	 * The parent gets a three-column grid. The label, tree and button row span all three columns,
	 * and the file name label, text field and browse button take one column each.
	 */
	public Control createDialogArea(final Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		parent.setLayout(layout);
		
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("select_exp_cov_sessions_lbl"));
		GridData gdLbl = new GridData();
		gdLbl.horizontalSpan = 3;
		lbl.setLayoutData(gdLbl);
		
		// CHECK gives each item a checkbox. SINGLE limits row selection only, so any number of
		// items can be checked.
		tree = new Tree(parent, SWT.SINGLE | SWT.CHECK | SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint  = 500;
		gd.heightHint = 300;
		gd.horizontalSpan = 3;
		tree.setLayoutData(gd);
		
		// Items are added in the order getSessions returns them, so the indices from validate
		// refer to that order.
		for (CoverageSession session : CoverageManager.getInstance().getSessions()) {
			TreeItem item = new TreeItem(tree, SWT.NULL);
			item.setText(session.toString());
			item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/session.png"));
			// Every session starts checked, so at first only an empty file name can produce an
			// error.
			item.setChecked(true);
		}
		
		Composite compBtn = new Composite(parent, SWT.NONE);
		GridData gdBtn = new GridData();
		gdBtn.horizontalSpan = 3;
		compBtn.setLayoutData(gdBtn);
		GridLayout layoutBtn = new GridLayout();
		layoutBtn.numColumns = 2;
		compBtn.setLayout(layoutBtn);
		
	    Button selectBtn = new Button(compBtn, SWT.PUSH);
	    selectBtn.setText(IsresourceBundle.getString("select_all_lbl"));
	    selectBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)-> {
	    	for (TreeItem item : tree.getItems()) {
	    		item.setChecked(true);
	    	}
	    	// Rechecks the form so the message and page completion follow the new check state.
	    	setErrorMessage();
	    }));
	    
	    Button deselectBtn = new Button(compBtn, SWT.PUSH);
	    deselectBtn.setText(IsresourceBundle.getString("deselect_all_lbl"));
	    deselectBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)-> {
	    	for (TreeItem item : tree.getItems()) {
	    		item.setChecked(false);
	    	}
	    	setErrorMessage();
	    }));
	    
		Label labelLbl = new Label(parent, SWT.NONE);
		labelLbl.setText(IsresourceBundle.getString("cov_session_filename_lbl"));
		fileNameTxt = new Text(parent, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fileNameTxt.setLayoutData(gd);
		
		Button browseBtn = new Button(parent, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		browseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)-> {
			// The SAVE dialog is filtered to *.xml. Cancel returns null and leaves the field
			// unchanged; setting the text fires the modify listener, which revalidates.
			FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.SAVE);
			fileDialog.setFilterExtensions(new String[] { "*.xml" });
			String fname = fileDialog.open();
			if (fname != null) {
		    	fileNameTxt.setText(fname);
			}
	    }));
		
		fileNameTxt.addModifyListener((e) -> setErrorMessage());
		tree.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)-> {
			// Only checkbox toggles, marked by detail CHECK, revalidate; plain row selection does
			// not change the result.
			if (e.detail == SWT.CHECK) {
				setErrorMessage();
			}
	    }));	    
		// Runs once at creation, so a page with an empty file name starts with an error and is
		// incomplete.
		setErrorMessage();
		return parent;
	}	

	public String validate() {
		if (errorMessage != null) {
			return errorMessage;
		}
			
		// Collects the checked positions. For example, four items with the second and fourth
		// checked give selIdxs [1, 3].
		List<Integer> indices = new ArrayList<>();
		TreeItem[] items = tree.getItems();
		for (int i=0; i < items.length; i++) {
			if (items[i].getChecked()) {
				indices.add(i);
			}
		}
		selIdxs = new int[indices.size()];
		for (int i=0; i < indices.size(); i++) {
			selIdxs[i] = indices.get(i);
		}
		fileName = fileNameTxt.getText();
		return null;
	}
	
	private void setErrorMessage() {
		errorMessage = setErrorMessage0();
		// For a WizardPage, any message makes the page incomplete and null completes it.
		if (dialogPage != null) {
			dialogPage.setErrorMessage(errorMessage);
			if (dialogPage instanceof WizardPage) {
				((WizardPage)dialogPage).setPageComplete(errorMessage == null);
			}
		}
	}
	
	private String setErrorMessage0() {
		// The file name is checked first, so when the name is empty and nothing is checked, only
		// the file name message appears.
		if (fileNameTxt.getText().length() == 0) {
			return IsresourceBundle.getString("insert_session_filename_msg");
		}
		TreeItem[] items = tree.getItems();
		boolean oneSelected = false;
		for (int i=0; i < items.length; i++) {
			if (items[i].getChecked()) {
				oneSelected = true;
				break;
			}
		}
		if (!oneSelected) {
			// Reuses the tree's label text as the message when no session is checked.
			return IsresourceBundle.getString("select_exp_cov_sessions_lbl");
		}
		return null;
	}
	

	public int[] getSelectedIndices() {
		return selIdxs;
	}
	
	public String getFileName() {
		return fileName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
