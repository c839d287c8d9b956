/*
 * Lets the user pick an installation from a panel and turns that choice into a container classpath
 * entry. createControl builds a label above the installation panel. finish reads the panel's
 * selected index to build the entry, and getSelection then returns it. createControl must run
 * before finish, because finish reads the panel it creates.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.InstalledisCOBOLPanel;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VelteraLibraryPage extends WizardPage implements
		IClasspathContainerPage {

	private InstalledisCOBOLPanel panel;
	/**
	 * Holds the entry given to setSelection until finish overwrites it; it is null until one of
	 * the two runs.
	 */
	private IClasspathEntry selection;

	/**
	 * Create a new wizard page instance.
	 */
	public VelteraLibraryPage() {
		super("VelteraLibraryPage", //$NON-NLS-1$
				"Jopaz Library", null); //$NON-NLS-1$
	}

	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout());

		Label l = new Label(c, SWT.NONE);
		l.setText(IsresourceBundle
				.getString("select_veltera_installation_lbl")); //$NON-NLS-1$

		panel = new InstalledisCOBOLPanel(c, null, false, null);
		// FILL_BOTH lets the panel take all the space left under the label.
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));

		setControl(c);
	}

	public boolean finish() {
		// The path is the container id plus the selected installation index, e.g. index 2 gives
		// "com.veltera.velteraLibrary/2". Any entry passed to setSelection is replaced here.
		selection = JavaCore.newContainerEntry(new Path(
				"com.veltera.velteraLibrary/"
						+ panel.getSelectedInstallationIndex()));
		return true;
	}

	public IClasspathEntry getSelection() {
		return selection;
	}

	public void setSelection(IClasspathEntry e) {
		selection = e;
	}
}
