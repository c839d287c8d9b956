package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/*
 * This class creates a new file resource in an Veltera project. Based on the
 * execution data retrieved (defined by the extension element) one or more
 * configuration will be copied into the project.
 * 
 */
public class VelteraNewExampleWizard extends VelteraNewFileWizard implements
		IExecutableExtension {
	// defaults
	private String title = IsresourceBundle.getString("new_example_title");//$NON-NLS-1$
	private String description = IsresourceBundle
			.getString("new_example_desc");//$NON-NLS-1$

	private IConfigurationElement exampleConf;

	public VelteraNewExampleWizard() {
		super();
	}

	/**
	 * The "name" attribute replaces the default title only if it is non-empty. Only the first
	 * "description" child is read, and only if its value is non-empty. Only the first "example"
	 * child is kept; without one, the page acts as a program example and copies nothing.
	 */
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		String wizardName = config.getAttribute("name"); //$NON-NLS-1$
		if (wizardName != null && wizardName.length() > 0) {
			this.title = wizardName;
		}

		IConfigurationElement[] desc = config.getChildren("description"); //$NON-NLS-1$
		if (desc.length > 0) {
			String value = desc[0].getValue();
			if (value.length() > 0) {
				this.description = value;
			}
		}

		IConfigurationElement[] execElements = config.getChildren("example"); //$NON-NLS-1$
		if (execElements.length > 0) {
			exampleConf = execElements[0];
		}
	}

	/**
	 * Overridden so we can instantiate <code>FileSettingsPage</code>
	 */
	protected FileSettingsPage createFileSettingsPage() {
		if (settingsPage != null) {
			return settingsPage;
		}
		// Returns null for screen examples. It also returns null while the main page does not
		// exist yet, so the main page must be created first. The cast requires the main page to be
		// an VelteraNewExamplePage.
		if (mainPage == null
				|| ((VelteraNewExamplePage) mainPage).isScreenExample()) {
			return null;
		}

		return new FileSettingsPage();
	}

	protected WizardNewFileCreationPage createMainPage() {
		if (mainPage != null) {
			return mainPage;
		}
		VelteraNewExamplePage page = new VelteraNewExamplePage(this.title,
				this.description, getSelection(), exampleConf);
		IProject project = getSelectedProject();
		try {
			String suffix;
			if (page.isScreenExample()) {
				suffix = ".isp"; //$NON-NLS-1$
			} else {
				suffix = ".cbl"; //$NON-NLS-1$

			}
			// Suggests a name built from "example" and the suffix in the default folder. If a
			// CoreException occurs, no name is suggested.
			page.setFileName(PluginUtilities.getSuggestedFileName(
					getDefaultFolder(project), "example", suffix));
		} catch (CoreException e) {
		}
		return page;
	}

	/**
	 * Nothing extra is done after the file is created.
	 */
	protected void fileCreated(IFile file) {
	}
}
