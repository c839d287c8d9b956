/*
 * Shows each system copy book as a checkable tree item, pre-checks the items from the stored
 * setting, and writes the checked names back when OK is pressed. createContents builds the tree
 * and the select and deselect buttons. setCheckedAll is shared by those buttons and by
 * performDefaults. performOk turns the tree state back into a single string. A boolean field
 * editor for "veltera.refreshsystemcopybooks" is loaded, stored and reset alongside the tree. init
 * has to run first so that the page store is the plugin store, which the field editor also uses.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Lets the user pick which entries of SYSTEM_COPY_BOOKS are enabled. The choice is stored under
 * "veltera.systemcopybooks" either as "ALL" or as a comma-separated list of names.
 */
public class SystemCopyBooksPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * The tree holds the selection until performOk. It is created in createContents, and the other
	 * methods rely on it existing.
	 */
	private Tree copyBookTree;
	private BooleanFieldEditor refreshSystemCopy;
	
	@Override
	public void init(IWorkbench workbench) {
		// performOk writes through this store, and createContents hands it to the field editor.
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		composite.setLayout(gl);
		
		Group group = new Group(composite, SWT.NONE);
		group.setText("Copy Books");
		GridLayout groupGl = new GridLayout();
		groupGl.numColumns = 2;
		group.setLayout(groupGl);
		copyBookTree = new Tree(group, SWT.BORDER|SWT.CHECK);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		gd.widthHint = 200;
		copyBookTree.setLayoutData(gd);
		
		String value = VelteraEditorPlugin.getStringFromStore("veltera.systemcopybooks");
		// For example, a stored "A,B" is not "ALL", so only the listed names get checked.
		boolean isAll = value.equals("ALL");
		
		// The set stays null in the "ALL" case, and the isAll || check below never reaches
		// contains.
		Set<String> valueSet = null;
		if (!isAll) {
			valueSet = new HashSet<String>();
			// StringTokenizer skips empty tokens, so ",A,,B" gives {A, B} and an empty string
			// leaves every item unchecked.
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens()) {
				valueSet.add(st.nextToken());
			}
		}
		
		// There is one item per entry, in SYSTEM_COPY_BOOKS order. Stored names not in that list
		// are ignored.
		for (String cb : VelteraEditorPlugin.SYSTEM_COPY_BOOKS) {
			TreeItem ti = new TreeItem(copyBookTree, SWT.NONE);
			ti.setText(cb);
			ti.setChecked(isAll || valueSet.contains(cb));
		}
		
		Composite buttonContainer = new Composite(group, SWT.NONE);
		buttonContainer.setLayout(new GridLayout());
		GridData buttonGd = new GridData();
		buttonGd.verticalAlignment = SWT.TOP;
		buttonContainer.setLayoutData(buttonGd);
		
		Button selectAllButton = new Button(buttonContainer, SWT.PUSH);
		selectAllButton.setText(IsresourceBundle.getString("select_all_lbl"));
		selectAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> setCheckedAll(true)));
		GridData selectButtonGd = new GridData();
		selectButtonGd.widthHint = 100;
		selectAllButton.setLayoutData(selectButtonGd);
		
		Button deselectAllButton = new Button(buttonContainer, SWT.PUSH);
		deselectAllButton.setText(IsresourceBundle.getString("deselect_all_lbl"));
		deselectAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> setCheckedAll(false)));
		GridData deselectButtonGd = new GridData();
		deselectButtonGd.widthHint = 100;
		deselectAllButton.setLayoutData(deselectButtonGd);
		
		// The editor is placed in the outer composite, below the group.
		refreshSystemCopy = new BooleanFieldEditor("veltera.refreshsystemcopybooks", IsresourceBundle.getString("refresh_system_copy_books_lbl"), composite);
		refreshSystemCopy.setPage(this);
		refreshSystemCopy.setPreferenceStore(getPreferenceStore());
		// The page and store must be set before load reads the current value into the checkbox.
		refreshSystemCopy.load();
		return composite;
	}
	
	private void setCheckedAll(boolean checked) {
		TreeItem[] items = copyBookTree.getItems();
		for (int i = 0; i < items.length; i++) {
			items[i].setChecked(checked);
		}
	}
	
	@Override
	public boolean performOk() {
		StringBuilder sb = new StringBuilder();
		// Any unchecked item clears the flag. With A, B and C all checked the page saves "ALL",
		// with only A and C checked it saves "A,C", and with none checked it saves "".
		boolean all = true;
		TreeItem[] items = copyBookTree.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				// The comma goes only between names, never at the start.
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(items[i].getText());
			} else {
				all = false;
			}
		}
		getPreferenceStore().setValue("veltera.systemcopybooks", all ? "ALL" : sb.toString());
		refreshSystemCopy.store();
		return super.performOk();
	}
	
	@Override
	protected void performDefaults() {
		// Nothing is saved here. Pressing OK after defaults would store "ALL".
		setCheckedAll(true);
		refreshSystemCopy.loadDefault();
	}
}
