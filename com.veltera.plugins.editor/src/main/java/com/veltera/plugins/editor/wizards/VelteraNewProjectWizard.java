/*
 * Creates a workspace project from the name and location on the first page, then runs each
 * settings page against it. addPages links the pages in order, and adds a project-reference page
 * only when the workspace already has projects. performFinish calls createNewProject, which runs
 * intCreateProject inside a WorkspaceModifyOperation through the wizard container and caches the
 * handle in newProject. The later steps read that field, so they run only after creation has
 * succeeded.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.IVelteraNavigator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectReferencePage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * Creates a project with the velteRa builder and natures, then applies the settings gathered by
 * the following pages to it.
 */
public class VelteraNewProjectWizard extends BasicNewProjectResourceWizard
		implements INewWizard {
	/**
	 * Supplies the project handle, whether default locations are used, and the location path.
	 */
	protected VelteraNewProjectPage mainPage;
	protected ProjectSettingsPage projectPage1;
	protected ProjectSettingsPage2 projectPage2;
	protected FilterExtensionsPage filterExtensionPage;
	protected ClasspathPage classpathPage;
	protected WizardNewProjectReferencePage referencePage;
	protected InstalledisCOBOLPage instVelteRaPage;
	/**
	 * Set only after a creation run succeeds, and returned unchanged by createNewProject from then
	 * on.
	 */
	protected IProject newProject;

	@Override
	public void addPages() {
		mainPage = new VelteraNewProjectPage();
		addPage(mainPage);

		projectPage1 = new ProjectSettingsPage();
		projectPage1.setWizard(this);
		projectPage1.setPreviousPage(mainPage);
		addPage(projectPage1);

		projectPage2 = new ProjectSettingsPage2();
		projectPage2.setWizard(this);
		projectPage2.setPreviousPage(projectPage1);
		addPage(projectPage2);

		filterExtensionPage = new FilterExtensionsPage();
		filterExtensionPage.setWizard(this);
		filterExtensionPage.setPreviousPage(projectPage2);
		addPage(filterExtensionPage);

		classpathPage = new ClasspathPage();
		classpathPage.setWizard(this);
		classpathPage.setPreviousPage(filterExtensionPage);
		addPage(classpathPage);

		instVelteRaPage = new InstalledisCOBOLPage();
		instVelteRaPage.setWizard(this);
		instVelteRaPage.setPreviousPage(classpathPage);
		addPage(instVelteRaPage);

		// These explicit next links fix the order projectPage1, projectPage2, filter, classpath,
		// installed page.
		projectPage1.setNextPage(projectPage2);
		projectPage2.setNextPage(filterExtensionPage);
		filterExtensionPage.setNextPage(classpathPage);
		classpathPage.setNextPage(instVelteRaPage);

		// The reference page is added only when at least one project exists. It then follows
		// instVelteRaPage, and createNewProject reads its selection only when it was added.
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
				.getProjects();
		if (projects.length > 0) {
			referencePage = new WizardNewProjectReferencePage(
					"basicReferenceProjectPage"); //$NON-NLS-1$
			referencePage.setTitle(IsresourceBundle
					.getString("project_ref_title"));
			referencePage.setDescription(IsresourceBundle
					.getString("project_ref_desc"));
			instVelteRaPage.setNextPage(referencePage);
			addPage(referencePage);
		}

	}

	/**
	 * Returns the cached project on later calls. Returns null when the run is interrupted. An
	 * InvocationTargetException is logged and null is returned without storing the handle.
	 */
	protected IProject createNewProject() {
		if (newProject != null)
			return newProject;

		// get a project handle
		final IProject newProjectHandle = mainPage.getProjectHandle();

		// get a project descriptor
		IPath location = null;
		// With default locations, location stays null, and setLocation(null) puts the project in
		// its default place under the workspace.
		if (!mainPage.useDefaults()) {
			location = mainPage.getLocationPath();
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace
				.newProjectDescription(newProjectHandle.getName());
		description.setLocation(location);

		// update the referenced project if provided
		if (referencePage != null) {
			IProject[] refProjects = referencePage.getReferencedProjects();
			// An empty selection leaves the description without referenced projects.
			if (refProjects.length > 0) {
				description.setReferencedProjects(refProjects);
			}
		}

		// create the new project operation
		IRunnableWithProgress op = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				intCreateProject(description, newProjectHandle, monitor);
			}
		};

		// run the new project creation operation
		try {
			// fork=true runs the operation off the UI thread, and cancelable=true lets the user
			// cancel. A cancel reaches this method as InterruptedException.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return null;
		} catch (InvocationTargetException e) {
			// ie.- one of the steps resulted in a core exception
			PluginUtilities.log(e);
			return null;
		}

		// The handle is cached only here, so after a failed run the next call tries to create the
		// project again.
		newProject = newProjectHandle;
		return newProject;
	}
    
    private static SubMonitor getSubProgressMonitor(SubMonitor monitor, int ticks) {
        return  monitor != null ? monitor.split(ticks) : null;
    }

    /**
     * Wraps the caller's monitor in a SubMonitor with totalWork ticks, or yields null when no
     * monitor is given.
     */
    private static SubMonitor beginTask(IProgressMonitor monitor, String name, int totalWork) {
        return  monitor != null ? SubMonitor.convert(monitor, name, totalWork) : null;
	}
    
	private void intCreateProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		try {

			// Of the 2000 ticks, 1000 go to create and 1000 to open.
			SubMonitor subMonitor = beginTask(monitor, "", 2000); //$NON-NLS-1$
			projectHandle.create(description, getSubProgressMonitor(subMonitor, 1000));

			// The cancel check sits between create and open, so a cancelled run stops before the
			// project is opened and set up.
			if (subMonitor.isCanceled())
				throw new OperationCanceledException();

			// The project must be open before addBuilder and addNatures can read and change its
			// description.
			projectHandle.open(IResource.BACKGROUND_REFRESH,
					getSubProgressMonitor(subMonitor, 1000));
			addBuilder(projectHandle,
					"com.veltera.plugins.editor.VelteraEditor.VelteraBuilder");
			addNatures(projectHandle);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Null until a creation run has succeeded.
	 */
	public IProject getNewProject() {
		return newProject;
	}

	@Override
	public boolean performFinish() {
		// The result is read through the field, which also covers the case where the project was
		// already cached.
		createNewProject();
		if (newProject == null)
			return false;

		// settings
		projectPage1.performOk(newProject, true, false);
		projectPage2.performOk(newProject, true, false);
		// The filter page writes to the project it edits.
		filterExtensionPage.setElement(newProject);
		filterExtensionPage.performOk();
		classpathPage.performOk(newProject, false);
		instVelteRaPage.performOk(newProject, false);
		// Project options are saved after every page has written its values, and before system
		// files are added.
		PluginUtilities.saveProjectOptions(newProject);
		addSystemFiles();
		updatePerspective();
		selectAndReveal(newProject);

		// Either navigator view may be missing, and each one is refreshed only when it is found.
		IVelteraNavigator cobNav = PluginUtilities.findStructuralNavigator();
		if (cobNav != null)
			cobNav.refresh(newProject);
		IVelteraNavigator datNav = PluginUtilities.findDataNavigator();
		if (datNav != null)
			datNav.refresh(newProject);
		return true;
	}

	protected void addSystemFiles() {
		VelteraEditorPlugin.addSystemFiles(newProject, true);
	}

	/**
	 * If a command with builderID is already in the build spec, the method returns without change,
	 * so repeated calls never add the builder twice.
	 */
	protected void addBuilder(IProject project, String builderID) throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (int i = 0; i < commands.length; ++i) {
			if (commands[i].getBuilderName().equals(builderID)) {
				return;
			}
		}
		// add builder to project
		ICommand command = description.newCommand();
		command.setBuilderName(builderID);
		command.setBuilding(IncrementalProjectBuilder.FULL_BUILD, true);
		// With two existing commands A and B, the new array has length 3 and becomes [velteRa, A,
		// B].
		ICommand[] newCommands = new ICommand[commands.length + 1];
		// Add it before other builders.
		System.arraycopy(commands, 0, newCommands, 1, commands.length);
		newCommands[0] = command;
		description.setBuildSpec(newCommands);
		// Changes to the description take effect only once it is written back to the project here.
		project.setDescription(description, null);
	}

	/**
	 * Replaces the whole nature list with exactly these two IDs instead of appending, so any
	 * natures set before are dropped.
	 */
	protected void addNatures(IProject project) throws CoreException {
		IProjectDescription description = project.getDescription();
		description
				.setNatureIds(new String[] {
						"com.veltera.plugins.editor.VelteraEditor.VelteraNature",
						"com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt" });
		project.setDescription(description, null);
	}

}
