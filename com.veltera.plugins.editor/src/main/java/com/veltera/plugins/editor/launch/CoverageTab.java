/*
 * Coverage settings tab with two text fields whose contents map to the "coverageIncludes" and
 * "coverageExcludes" attributes. It fills in the base tab's createControlImpl and performApplyImpl
 * hooks and implements initializeFrom itself. The text fields are assigned only in
 * createControlImpl, so initializeFrom needs that to have run first. Every edit in either field
 * refreshes the launch dialog.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CoverageTab extends VelteraLaunchConfigurationTab {
	
	private Text includesTxt;
    private Text excludesTxt;
	
    /**
     * One shared listener serves both fields, so a keystroke in either refreshes the dialog.
     */
    private ModifyListener mlistener = event ->	updateLaunchConfigurationDialog();
    
	public CoverageTab() {
		super();
	}
	
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// Absent attributes read as empty strings, giving blank fields; SWT's setText fires
			// the modify listener, so loading also refreshes the dialog.
			includesTxt.setText(configuration.getAttribute("coverageIncludes", ""));
            excludesTxt.setText(configuration.getAttribute("coverageExcludes", ""));
		} catch (CoreException e) {
			e.printStackTrace();
		}		
	}

	public String getName() {
		return IsresourceBundle.getString("coverage_lbl");
	}

	public String getMessage() {
		return IsresourceBundle.getString("coverage_prog_msg");
	}
	
	protected void performApplyImpl(ILaunchConfigurationWorkingCopy configuration) {
        // Text is stored exactly as typed, with no trimming or parsing.
        configuration.setAttribute("coverageIncludes", includesTxt.getText());
        configuration.setAttribute("coverageExcludes", excludesTxt.getText());
	}
	
	protected Control createControlImpl(Composite parent) {
		Group includesGrp = new Group(parent, SWT.NONE);
		includesGrp.setText(IsresourceBundle.getString("classes_lbl"));
		GridLayout layout = new GridLayout();
		// Two columns put each label to the left of its text field on the same row.
		layout.numColumns = 2;
		includesGrp.setLayout(layout);
		includesGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label l = new Label(includesGrp, SWT.NONE);
		l.setText(IsresourceBundle.getString("includes_lbl"));
		includesTxt = new Text(includesGrp, SWT.BORDER);
		GridData d = new GridData(GridData.FILL_HORIZONTAL);
		includesTxt.setLayoutData(d);
		
		l = new Label(includesGrp, SWT.NONE);
		l.setText(IsresourceBundle.getString("excludes_lbl"));
		excludesTxt = new Text(includesGrp, SWT.BORDER);
		d = new GridData(GridData.FILL_HORIZONTAL);
		excludesTxt.setLayoutData(d);

		// Listeners are attached only after both fields exist.
		includesTxt.addModifyListener(mlistener);
		excludesTxt.addModifyListener(mlistener);
		// The group is handed back to the base class as the tab's root control.
		return includesGrp;
	}
}
