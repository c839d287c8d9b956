/*
 * Wraps a ResourceSettingsPanel in a grid-laid composite and passes defaults, validation, storing
 * and single option changes on to it. Which public constructor is used decides between project
 * mode and preference-store mode. The wrapper also relays property-change events and turns the
 * inner panel's validation message into the error message of the hosting dialog page.
 */
package com.veltera.plugins.editor.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
// This panel hosts the GUI of runtime, compilation and source structure
// setting panel for a project.
// 
// This class is used inside property and preference pages
///////////////////////////////////////////////////////////////////////////////

public class ProjectSettingsPanel extends Composite implements IPropertyChangeListener {
	private ResourceSettingsPanel panel;
	private DialogPage page;

	public ProjectSettingsPanel(Composite parent, IProject prj, DialogPage page) {
		this(parent, prj, page, null);
	}

	public ProjectSettingsPanel(Composite parent, IPreferenceStore store, DialogPage page) {
		this(parent, null, page, store);
	}

	/**
	 * A non-null store selects store mode. Otherwise the project constructor runs with isProject
	 * set to true, even when prj is null.
	 */
	private ProjectSettingsPanel(Composite parent, IProject prj, DialogPage page, IPreferenceStore store) {
		super(parent, SWT.NONE);
		this.page = page;

		setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout = new GridLayout();
		setLayout(layout);
		if (store != null) {
			panel = new ResourceSettingsPanel(this, SWT.NONE, store);
		} else {
			panel = new ResourceSettingsPanel(this, SWT.NONE, prj, true);
		}
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = ResourceSettingsPanel.DEFAULT_WIDTH_HINT;
		panel.setLayoutData(gd);
		// A property page also passes this check, since PropertyPage extends PreferencePage.
		if (page instanceof PreferencePage) {
			panel.setPreferencePage((PreferencePage) page);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (panel != null) {
			panel.propertyChange(event);
		}
	}

   public void performDefaults() {
		if (panel != null) {
			panel.restoreProjectDefaults();
		}
	}

	/**
	 * A null error clears the page's message and counts as valid. Any other string is shown and
	 * counts as invalid.
	 */
	private boolean setPageValid(String error) {
		page.setErrorMessage(error);
		return error == null;
	}

	public boolean isValid() {
		if (panel == null) {
			// Before the inner panel exists there is nothing to check, and the page's error
			// message is left untouched.
			return true;
		}
		return setPageValid(panel.validate());
	}

	public void performOk(IResource res, boolean updateJdbcLib) {
		panel.setOptionsAsPersistent(res, updateJdbcLib);
	}

	public void store() {
		// With a null resource the keep-structure project property is never written, whatever the
		// mode.
		panel.setOptionsAsPersistent(null, false);
	}

	public void setCompilerOptionValue(String cat, String optionName, String value) {
		panel.setCompilerOptionValue(cat, optionName, value);
	}
}
