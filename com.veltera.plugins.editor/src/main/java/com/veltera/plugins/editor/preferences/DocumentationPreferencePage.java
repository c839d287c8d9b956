/*
 * Preference page that chooses between online documentation and a local HTML file. The two radio
 * buttons decide whether the path field and browse button are enabled. Any change to a radio
 * button or to the path text runs validate, which sets the page error message and refreshes Apply.
 * isValid applies the same rule on its own, so page validity is always computed from the current
 * widget state. performOk stores the choice and the path, storing the path only when local
 * documentation is selected.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import java.io.File;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DocumentationPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage
{
	private Button onlineDocBtn, localDocBtn, browseBtn;
	private Text localDocTxt;

	/**
     * Create the preference page
     */
    protected Control createContents(Composite parent) {
    	Composite composite = new Composite(parent, SWT.NULL);
        GridLayout gl = new org.eclipse.swt.layout.GridLayout();
        gl.numColumns = 1;
        composite.setLayout(gl);        
        Group group = new Group(composite, SWT.NULL);
        gl = new GridLayout();
        gl.numColumns = 2;
        group.setLayout(gl);
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gd2);
        onlineDocBtn = new Button(group, SWT.RADIO);
        onlineDocBtn.setText(IsresourceBundle.getString("view_online_doc_lbl"));
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        onlineDocBtn.setLayoutData(gd);
        localDocBtn = new Button(group, SWT.RADIO);
        localDocBtn.setText(IsresourceBundle.getString("view_local_doc_lbl"));
        gd = new GridData();
        gd.horizontalSpan = 2;
        localDocBtn.setLayoutData(gd);
        localDocTxt = new Text(group, SWT.BORDER);
        localDocTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        browseBtn = new Button(group, SWT.PUSH);
        // The stored local path is put into the text field only when online viewing is off;
        // otherwise the field starts empty.
        boolean isOnline = VelteraEditorPlugin.getBooleanFromStore("veltera.viewonlinedoc");
        onlineDocBtn.setSelection(isOnline);
        localDocBtn.setSelection(!isOnline);
        localDocTxt.setEnabled(!isOnline);
        browseBtn.setEnabled(!isOnline);
        if (!isOnline) {
        	localDocTxt.setText(VelteraEditorPlugin.getStringFromStore("veltera.localdocloc"));
        }
        browseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        
        // Add listeners
        onlineDocBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            localDocTxt.setEnabled(false);
            browseBtn.setEnabled(false);
            validate();
		}));
        localDocBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            localDocTxt.setEnabled(true);
            browseBtn.setEnabled(true);
            validate();
		}));
        browseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
            fileDialog.setFilterExtensions(new String[] {"*.html"});
            // open returns null on cancel, which leaves the current path untouched. A chosen file
            // goes through setText, which fires the modify listener and so validate.
            String fileName = fileDialog.open();
			if (fileName != null) {
				localDocTxt.setText(fileName);
			}
		}));
        localDocTxt.addModifyListener(event -> {
        		validate();
        	});
        return composite;
    }

	/**
	 * True when online is selected. Otherwise it is true only if the typed path exists on disk at
	 * the moment of the call.
	 */
	public boolean isValid() {
		return onlineDocBtn.getSelection()
				|| new File(localDocTxt.getText()).exists(); 
	}

	public void init(IWorkbench workbench) {
	    setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}
	
	/**
	 * A null message clears any earlier error. updateApplyButton then asks isValid again, so both
	 * methods must keep the same rule.
	 */
	private void validate() {
		String errorMessage = null;
		if (!onlineDocBtn.getSelection()
			&& !new File(localDocTxt.getText()).exists()) {
			errorMessage = "File '" + localDocTxt.getText() 
				+ "' " + IsresourceBundle.getString("not_exist_msg");
		}
		setErrorMessage(errorMessage);
		updateApplyButton();
	}

	public boolean performOk() {
		getPreferenceStore().setValue("veltera.viewonlinedoc", 
				onlineDocBtn.getSelection());
		// When online is chosen an empty path is stored, so any earlier local path is lost and the
		// field reloads empty later.
		String loc = "";
		if (localDocBtn.getSelection()) {
			loc = localDocTxt.getText();
		}
		getPreferenceStore().setValue("veltera.localdocloc", loc);
		return super.performOk();
	}

	/**
	 * Only the widgets are reset; the store changes on performOk. validate clears any error
	 * message, because online is now selected.
	 */
	protected void performDefaults() {
		onlineDocBtn.setSelection(true);
		localDocBtn.setSelection(false);
		localDocTxt.setEnabled(false);
		browseBtn.setEnabled(false);
		localDocTxt.setText("");
		validate();
	}
}
