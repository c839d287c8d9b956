/*
 * Edits three profiler settings of a launch configuration: an on/off checkbox and include and
 * exclude class filters. createControlImpl builds the widgets, initializeFrom copies the stored
 * attributes into them, and performApplyImpl writes them back under the same three keys, so a key
 * renamed in one place but not the other loses its value. setProfilerEnabled greys out the filter
 * widgets whenever the checkbox is clear, and every edit asks the dialog to refresh.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ProfilerTab extends
		VelteraLaunchConfigurationTab {

	private Button enabledBtn;
	private Text includesTxt;
	private Text excludesTxt;
	/**
	 * Shared by both filter fields so that any keystroke makes the dialog refresh its buttons and
	 * messages.
	 */
	private ModifyListener mlistener = event -> updateLaunchConfigurationDialog();
	private Group grp;
	private Label inclLbl;
	private Label exclLbl;

	public ProfilerTab() {
	}

	/**
	 * Needs the widgets from createControlImpl to exist. Missing attributes fall back to false and
	 * empty strings, so a new configuration shows an unchecked box with blank, greyed-out fields.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			enabledBtn.setSelection(configuration.getAttribute("profilerEnabled", false));
			includesTxt.setText(configuration.getAttribute("profilerIncludes", ""));
			excludesTxt.setText(configuration.getAttribute("profilerExcludes", ""));
			// Runs after the checkbox is set because setSelection fires no selection event, so the
			// enabled state would otherwise lag behind.
			setProfilerEnabled();
		} 
		catch (CoreException exception) {
			// If a read fails, the widgets keep whatever values were set before the failing call.
			exception.printStackTrace();
		}
	}


	public String getName() {
		return IsresourceBundle.getString("profiler_lbl");
	}

	public String getMessage() {
		return IsresourceBundle.getString("run_prog_msg");
	}

	@Override
	protected void performApplyImpl(ILaunchConfigurationWorkingCopy workingCopy) {
		workingCopy.setAttribute("profilerIncludes", includesTxt.getText());
		workingCopy.setAttribute("profilerExcludes", excludesTxt.getText());
		workingCopy.setAttribute("profilerEnabled", enabledBtn.getSelection());
	}

	@Override
	protected Control createControlImpl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		enabledBtn = new Button(comp, SWT.CHECK);
		enabledBtn.setText(IsresourceBundle.getString("profiler_lbl")+" "+IsresourceBundle.getString("enabled_lbl"));
		grp = new Group(comp, SWT.NULL);
		grp.setText(IsresourceBundle.getString("classes_lbl"));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		grp.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
	    grp.setLayout(layout);
	    inclLbl = new Label(grp, SWT.NULL);
	    inclLbl.setText(IsresourceBundle.getString("includes_lbl"));
	    includesTxt = new Text(grp, SWT.BORDER);
	    GridData gridData1 = new GridData(GridData.FILL_HORIZONTAL);
	    includesTxt.setLayoutData(gridData1);
	    exclLbl = new Label(grp, SWT.NULL);
	    exclLbl.setText(IsresourceBundle.getString("excludes_lbl"));
	    excludesTxt = new Text(grp, SWT.BORDER);
	    GridData gridData2 = new GridData(GridData.FILL_HORIZONTAL);
	    excludesTxt.setLayoutData(gridData2);
	    // Applied once here so the filters start greyed out, because a new checkbox is unselected.
	    setProfilerEnabled();
	    enabledBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			setProfilerEnabled();
			updateLaunchConfigurationDialog();
		}));
	    includesTxt.addModifyListener(mlistener);
	    excludesTxt.addModifyListener(mlistener);
	    return comp;
	}
	
	private void setProfilerEnabled() {
		inclLbl.setEnabled(enabledBtn.getSelection());
		includesTxt.setEnabled(enabledBtn.getSelection());
		exclLbl.setEnabled(enabledBtn.getSelection());
		excludesTxt.setEnabled(enabledBtn.getSelection());
		grp.setEnabled(enabledBtn.getSelection());
	}

}
