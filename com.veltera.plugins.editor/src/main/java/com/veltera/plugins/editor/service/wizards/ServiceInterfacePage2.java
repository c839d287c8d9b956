/*
 * Builds the second wizard page, which edits service settings held in one Properties object.
 * setProject refills that object from veltera.properties in the project's resources folder. The
 * settings panel's change events write each edited value back into it. The wizard reads the same
 * object when finishing. If setProject runs before the controls exist, only the properties load,
 * and createControl fills the fields from them later.
 */
package com.veltera.plugins.editor.service.wizards;

import com.veltera.plugins.editor.service.ServiceSettingsPanel;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.Service;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Second page. It edits the service settings, starting from the chosen project's
 * veltera.properties.
 */
public class ServiceInterfacePage2 extends WizardPage {
	/**
	 * Handed to the wizard by reference; cleared and reloaded on every project change.
	 */
	private Properties serviceProps = new Properties();
	private ServiceSettingsPanel serviceSettings;

	protected ServiceInterfacePage2() {
		super("ServiceInterfacePage2");
		setTitle("Service Interface");
		setDescription("Service settings");
		setPageComplete(false);
	}

	// the page counts as complete as soon as it has been shown
	@Override
	public boolean isPageComplete() {
		boolean complete = super.isPageComplete();
		if (!complete && isCurrentPage()) {
			complete = true;
			// Storing the flag keeps the page complete after the user leaves it, so Finish stays
			// available once the page has been seen.
			setPageComplete(true);
		}
		return complete;
	}

	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());

		serviceSettings = new ServiceSettingsPanel();
		serviceSettings.createEnableServiceButton(comp, null);

		Composite settingsComp = new Composite(comp, SWT.NONE);
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		settingsComp.setLayout(grid);
		settingsComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		serviceSettings.createPartControl(settingsComp, gdata, null);
		serviceSettings.initFields(serviceProps);
		serviceSettings.addListeners();

		serviceSettings.addPropertyChangeListener((e) -> {
			if ("veltera.compiler.servicebridge".equals(e.getProperty())) {
				// The bridge flag arrives as a Boolean and is stored as "1" or "0"; other events
				// are kept only if Service accepts the name, stored as the new string.
				boolean selected = ((Boolean)e.getNewValue()).booleanValue();
				serviceProps.setProperty("veltera.compiler.servicebridge", selected ? "1" : "0");
			} else if (Service.isServiceProperty(e.getProperty())) {
				serviceProps.setProperty(e.getProperty(), (String)e.getNewValue());
			}
		});
		setControl(comp);
	}

	public Properties getServiceProperties() {
		return serviceProps;
	}

	public void setProject(IProject prj) {
		// Clearing first means a project without the file gets empty settings, not the previous
		// project's; a failure mid-load keeps what was read so far.
		serviceProps.clear();
		try {
			IContainer res = PluginUtilities.getResourcesFolder(prj);
			if (res != null) {
				IFile file = res.getFile(new Path("veltera.properties"));
				if (file.exists()) {
					try (InputStream is = file.getContents()) {
						serviceProps.load(is);
					}
				}
			}
		} catch (Exception e) {}

		if (serviceSettings != null) {
			serviceSettings.initFields(serviceProps);
		}
	}
}
