/*
 * Launch configuration tab that edits one "classpath" string attribute through a ClasspathGroup.
 * initializeFrom loads the attribute into the group, createControl builds the group's widgets and
 * wires its change events to refresh the dialog, and performApply writes the group's classpath
 * back. The group field exists for the tab's whole life and carries the value between these calls.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ClasspathGroup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ClientClasspathTab extends AbstractLaunchConfigurationTab {
	
	private ClasspathGroup classpathGroup = new ClasspathGroup();
	
	protected ClasspathGroup getClasspathGroup() {
		return classpathGroup;
	}
	
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// A missing attribute reads as null and becomes an empty string, so the group always
			// receives a non-null classpath.
			String classpath = configuration
					.getAttribute("classpath", (String)null);
			if (classpath == null)
				classpath = ""; //$NON-NLS-1$
			classpathGroup.init(null, classpath);
		} catch (CoreException e) {
		}
	}

	public String getMessage() {
		return IsresourceBundle.getString("configure_cp_msg");
	}
	/*
	 * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// performApply can run before createControl; returning then leaves the stored attribute
		// untouched instead of writing the group's value.
		if (getControl() == null)
			return; // widgets not created yet
		config.setAttribute("classpath", classpathGroup.getClasspath());
	}
	/*
	 * @see ILaunchConfigurationTab#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		// Any property change in the group refreshes the launch dialog's buttons and message.
		classpathGroup.setPropertyChangeListener(
				event -> updateLaunchConfigurationDialog());
		// FILL_BOTH lets the group take all the space of the single-column composite.
		classpathGroup.createControl(composite).setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(composite);
	}

	/*
	 * @see ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return IsresourceBundle.getString("classpath_lbl");
	}
	
	/*
	 * @see ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// A null container makes the configuration a local one; no classpath is set, so
		// initializeFrom falls back to the empty string.
		config.setContainer(null);
	}

}
