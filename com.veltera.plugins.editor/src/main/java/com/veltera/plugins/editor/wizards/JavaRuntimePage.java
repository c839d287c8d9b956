/*
 * Shows a project property page where the user either keeps the workspace default Java runtime or
 * picks one of the installed standard VMs, and stores the choice as the persistent project
 * property java_runtime_id. createContents reads the stored id, builds a check box plus one radio
 * button per installed VM, and restores the selection. The widget listeners and setJvmId keep the
 * jvmId field in step with the widgets. performOk writes jvmId back to the project, saves the
 * project options and refreshes the navigators. The literal string "Default" stands for "use the
 * workspace default" throughout.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.JavaLibrary;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page for choosing the Java runtime used by a project
 * 
 */
public class JavaRuntimePage extends PropertyPage {

	private Button keepDefaultBtn;
	/**
	 * One radio per installed VM, in the order JavaRuntime returns them; each button carries its
	 * IVMInstall as widget data, which the listeners read back.
	 */
	private Button[] installedJvmBtn;

	/**
	 * Current choice: either the literal "Default" or the id of an IVMInstall; this is the value
	 * performOk persists.
	 */
	private String jvmId;

	/**
	 * Resolves the page element to a project: a JavaLibrary gives its project field directly,
	 * anything else goes through PluginUtilities.castOrAdapt, and a ClassCastException there
	 * leaves the result null.
	 */
	private IProject castOrAdaptProject() {
		IAdaptable element = getElement();
		IProject project = null;
		if (element instanceof JavaLibrary) {
			project = ((JavaLibrary) element).project;
		} else {
			try {
				project = PluginUtilities.castOrAdapt(getElement(),
						IProject.class);
			} catch (ClassCastException e1) {
				// project = null
			}
		}
		return project;
	}

	protected Control createContents(Composite parent) {
		setTitle(IsresourceBundle.getString("velteraJavaRuntimePage.name"));

		jvmId = PluginUtilities.getPersistentProperty(castOrAdaptProject(),
				"Default",
				"java_runtime_id");

		// Nothing stored for the project means it uses the workspace default runtime.
		if (jvmId == null) {
			jvmId = "Default";
		}

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		composite.setLayout(gridLayout);
		keepDefaultBtn = new Button(composite, SWT.CHECK);
		Group vmGroup = new Group(composite, SWT.NONE);
		vmGroup.setText(IsresourceBundle.getString("installed_vms_lbl"));

		GridLayout vmGroupLayout = new GridLayout();
		vmGroupLayout.verticalSpacing = 10;
		vmGroup.setLayout(vmGroupLayout);

		// Only VMs of the standard VM install type are listed; installedVMs and installedJvmBtn
		// share indices.
		final IVMInstall[] installedVMs = JavaRuntime
				.getVMInstallType(
						"org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType") //$NON-NLS-1$
				.getVMInstalls();

		installedJvmBtn = new Button[installedVMs.length];

		final IVMInstall defaultVMInstall = JavaRuntime
				.getDefaultVMInstall();

		// The check box label appends the current workspace default VM name in parentheses, so it
		// shows what keeping the default resolves to.
		keepDefaultBtn.setText(IsresourceBundle.getString("keep_dflt_lbl") + " ("
				+ defaultVMInstall.getName() + ")");

		for (int i = 0; i < installedJvmBtn.length; i++) {

			IVMInstall element = installedVMs[i];
			final Button elementBtn = installedJvmBtn[i] = new Button(vmGroup,
					SWT.RADIO);
			String label = element.getName();
			// Builds a bracketed suffix from whatever is known, using lowercased labels from the
			// resource bundle: with version and location known the label becomes name + "
			// [version: V, location: L]", with only a location it becomes name + " [location: L]",
			// and with neither it is the bare name.
			String versionStr = "";
			if (element instanceof IVMInstall2) {
				versionStr += " [" + IsresourceBundle.getString("version_lbl").toLowerCase() + ": "
						+ ((IVMInstall2) element).getJavaVersion();
			}
			File location = element.getInstallLocation();
			if (location != null) {
				// The first part found opens the bracket; a second part is joined with a comma.
				versionStr += versionStr.length() == 0 ? " [" : ", ";
				versionStr += IsresourceBundle.getString("location_lbl").toLowerCase() + ": " + location;
			}
			if (versionStr.length() > 0) {
				label += versionStr + "]"; //$NON-NLS-1$
			}
			elementBtn.setText(label);
			elementBtn.setData(element);

		}

		// Runs before the selection is restored so the radios are enabled or disabled to match the
		// stored id.
		setJvmId(jvmId);
		if (!"Default".equals(jvmId)) {
			boolean selected = false;
			for (Button button : installedJvmBtn) {
				IVMInstall vmInstall = (IVMInstall) button.getData();
				if (vmInstall.getId().equals(jvmId)) {
					button.setSelection(true);
					selected = true;
					break;
				}
			}
			// A stored id that matches no installed VM falls back to the same state as Restore
			// Defaults.
			if (!selected) {
				performDefaults();
			}
		} else {
			// With the default kept, the first radio is still selected but disabled; the check box
			// listener picks that radio's id when the box is later unchecked.
			keepDefaultBtn.setSelection(true);
			if (installedJvmBtn.length > 0) {
				installedJvmBtn[0].setSelection(true);
			}
		}

		// Checking the box switches to "Default" and disables the radios; unchecking takes the id
		// of whichever radio is selected and re-enables them through setJvmId.
		keepDefaultBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((event) -> {
			if (keepDefaultBtn.getSelection()) {
				setJvmId("Default");
			} else {
				for (Button elementBtn : installedJvmBtn) {
					if (elementBtn.getSelection()) {
						IVMInstall element = (IVMInstall) elementBtn.getData();
						setJvmId(element.getId());
						return;
					}
				}
			}
		}));

		for (Button elementBtn : installedJvmBtn) {
			// A radio change fires for both the newly selected and the deselected button; only the
			// selected one updates jvmId, and it assigns the field directly, so enablement is
			// unchanged.
			elementBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((event) -> {
				IVMInstall selectedVm = (IVMInstall) elementBtn.getData();
				if (elementBtn.getSelection()) {
					jvmId = selectedVm.getId();
				}
			}));
		}

		return composite;
	}

	/**
	 * Resets to the workspace default: box checked, first radio preselected, radios disabled.
	 */
	protected void performDefaults() {
		keepDefaultBtn.setSelection(true);
		if (installedJvmBtn.length > 0) {
			installedJvmBtn[0].setSelection(true);
		}
		setJvmId("Default");
	}

	/**
	 * Persists jvmId on the resolved project, saves the project options and refreshes the
	 * navigators; returning true accepts the page.
	 */
	public boolean performOk() {
		IProject project = castOrAdaptProject();
		PluginUtilities.setPersistentProperty(project,
				"Default",
				"java_runtime_id", jvmId);
		PluginUtilities.saveProjectOptions(project);
		PluginUtilities.refreshVelteraNavigators(project);
		return true;
	}

	/**
	 * Ties jvmId to radio enablement: the radios are enabled exactly when the id is not "Default".
	 */
	private void setJvmId(String jvmId) {
		this.jvmId = jvmId;
		boolean keepDefaultSelected = "Default".equals(jvmId);
		for (Button elementBtn : installedJvmBtn) {
			elementBtn.setEnabled(!keepDefaultSelected);
		}
	}

}
