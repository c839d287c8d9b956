/*
 * Edits a view filter that is stored as a persistent property on a container. setFilterProperty
 * reads the stored string, parses it into a ViewElementsFilter and opens AddFilterDialog preloaded
 * with those settings, then stores the dialog's filter string when the user confirms. The dialog's
 * filter field first carries the current filter to fill the controls, is cleared once they are
 * built, and is set again only in okPressed. So after open() a non-null filter means OK was
 * pressed with valid input.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.AbstractVelteraView;
import com.veltera.plugins.editor.views.ViewElementsFilter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SetFilterAction extends FilterAction {
	public static final String ID = "com.veltera.plugins.setFilterAction";

	public SetFilterAction(Object selection,
			AbstractVelteraView view) {
		super(selection, view);
		setId(ID);
		setText("Set Filter");
	}
	
	@Override
	public boolean setFilterProperty(IContainer resource, String filterProperty) {
		String currentFilterString = PluginUtilities.getResourcePersistentProperty(resource, filterProperty);
		ViewElementsFilter currentFilter = null;
		// A null or empty stored string counts as no filter, and the dialog opens blank.
		if (currentFilterString != null && currentFilterString.length() > 0)
			currentFilter = new ViewElementsFilter(currentFilterString);
		AddFilterDialog dialog = new AddFilterDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), filterProperty, currentFilter);
		// JFace dialogs block in open() by default, so the result is read after the user closes
		// it.
		dialog.open();
		if (dialog.filter != null) {
			PluginUtilities.setResourcePersistentProperty(resource,filterProperty, dialog.filter.toString());
			return true;
		}
		// On Cancel, or when the dialog is closed, the property stays unchanged and false is
		// returned.
		return false;
	}
	
	private class AddFilterDialog extends Dialog {
		private Button caseSensitiveBtn;
		private Button showWithErrsBtn;
		private Text filterStringTxt;
		private ViewElementsFilter filter;
		/**
		 * Chooses whether the errors-only checkbox is built.
		 */
		private String propName;

		AddFilterDialog(Shell parent, String propName, ViewElementsFilter currentFilter) {
			super(parent);
			this.propName = propName;
			this.filter = currentFilter;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			// getText() here is the enclosing action's label, so the title reads "Set Filter".
			shell.setText(getText());
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite biggerRoot = (Composite) super.createDialogArea(parent);
			GridLayout gridLayout = new GridLayout();
			// The label and text field share the first row, and each checkbox spans both columns
			// below it.
			gridLayout.numColumns = 2;
			biggerRoot.setLayout(gridLayout);
			
			Label stringLbl = new Label(biggerRoot, SWT.NULL);
			stringLbl.setText("Filter String:");
			filterStringTxt = new Text(biggerRoot,SWT.BORDER);
			GridData gridData = new GridData();
			gridData.widthHint = 200;
			filterStringTxt.setLayoutData(gridData);
			if (filter != null)
				filterStringTxt.setText(filter.filterString);
			
			caseSensitiveBtn = new Button(biggerRoot,SWT.CHECK);
			caseSensitiveBtn.setText("Match Case");
			gridData = new GridData();
			gridData.horizontalSpan = 2;
			caseSensitiveBtn.setLayoutData(gridData);
			if (filter != null)
				caseSensitiveBtn.setSelection(filter.matchCase);

			// The errors-only checkbox exists only for the folder filter property; otherwise
			// showWithErrsBtn stays null, which okPressed checks for.
			if ("veltera.filter.folder".equals(propName)) {
				showWithErrsBtn = new Button(biggerRoot,SWT.CHECK);
				showWithErrsBtn.setText("Show only files with errors");
				gridData = new GridData();
				gridData.horizontalSpan = 2;
				showWithErrsBtn.setLayoutData(gridData);
				if (filter != null)
					showWithErrsBtn.setSelection(filter.showWithErrors);
			}
			// Cleared so that a dialog closed without OK leaves filter null.
			filter = null;
			
			return biggerRoot;
		}
		
		@Override
		public void okPressed() {
			String txt = filterStringTxt.getText().trim();
			// An empty string is accepted only when the errors-only box is ticked. Otherwise an
			// error is logged and the dialog stays open, because super.okPressed is not reached.
			if (txt.length() == 0 &&
					(showWithErrsBtn == null || !showWithErrsBtn.getSelection())) {
				PluginUtilities.logError("Please, insert a Filter String");
				return;
			}
			filter = new ViewElementsFilter(txt,
					caseSensitiveBtn.getSelection(),
					showWithErrsBtn != null ? showWithErrsBtn.getSelection() : false);
			super.okPressed();
		}
	}
}
