/*
 * Shows a classpath editor that works both as a project property page and as a wizard page. Each
 * stored path becomes a ClasspathItem, sorted by kind and marked by whether it exists. The edited
 * list is written back as one semicolon-joined string. createContents must run before any
 * performOk overload, because getClasspath reads the panel it creates. The wizard and navigation
 * fields only hold what a hosting wizard sets, and the page reports itself always complete.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ClasspathPanel;
import com.veltera.plugins.editor.util.ClasspathItem;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Serves both as a project property page and as a wizard page. It loads the classpath from the
 * project's "veltera.classpath" property, or from the new-project defaults when the element is not
 * a project.
 */
public class ClasspathPage extends PropertyPage implements IWizardPage {

	/**
	 * Used only through IWizardPage; the hosting wizard sets them, and the page only stores and
	 * returns them.
	 */
	private IWizard wizard;
	private IWizardPage prevPage;
	private IWizardPage nextPage;
	private ClasspathPanel panel;

	public ClasspathPage() {
		setTitle(IsresourceBundle.getString("class_path_title"));
		noDefaultAndApplyButton();
	}

	/**
	 * Always true, so a wizard can move past this page without any input here.
	 */
	public boolean canFlipToNextPage() {
		return true;
	}

	public String getName() {
		return "";
	}

	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		wizard = newWizard;
	}

	public void setNextPage(IWizardPage page) {
		nextPage = page;
	}

	public IWizardPage getNextPage() {
		return nextPage;
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		prevPage = page;
	}

	public IWizardPage getPreviousPage() {
		return prevPage;
	}

	public boolean isPageComplete() {
		return true;
	}

	/**
	 * The suffix check is case-sensitive, so "lib.JAR" is treated as a folder, not an archive.
	 */
	private boolean isJar(String path) {
		return path.endsWith(".jar") || path.endsWith(".zip");
	}

	public Control createContents(Composite parent) {
		panel = new ClasspathPanel(this);
		Control contents = panel.createContents(parent, "Classpath");
		IProject wsResource = null;
		try {
			// If the element cannot be cast or adapted to a project, the exception leaves
			// wsResource null and the new-project defaults are loaded instead.
			wsResource = PluginUtilities.castOrAdapt(getElement(), IProject.class);
		} catch (ClassCastException e) {}
		ClasspathItem[] ppcontent = new ClasspathItem[0];
		if (wsResource != null) {
			String ppentry = PluginUtilities.getPersistentProperty(wsResource, "Default", "veltera.classpath");
			if (ppentry != null) {
				String[] paths = PluginUtilities.getPathList(ppentry);
				ppcontent = new ClasspathItem[paths.length];
				for (int i=0; i < ppcontent.length; i++) {
					String path = paths[i];
					File f = new File(path);
					int type;
					boolean exists;
					IResource res = null;
					// Absolute paths are checked on the local file system and get no workspace
					// resource, so res stays null.
					if (f.isAbsolute()) {
						exists = f.exists();
						// 5: absolute jar, 4: absolute folder
						type = isJar(f.getName()) ? ClasspathItem.EXT_FILE : ClasspathItem.EXT_FOLDER;
					} else {
						// Relative paths are workspace paths, and the archive test runs first.
						// "lib/a.jar" becomes FILE, a single segment such as "proj" becomes
						// PROJECT, and "proj/bin" becomes FOLDER.
						Path p = new Path(path);
						IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
						if (isJar(f.getName())) {
							IFile file = root.getFile(p);
							res = file;
							exists = file != null && file.exists();
							type = ClasspathItem.FILE;
						} else if (p.segmentCount() == 1) {
							IProject project = root.getProject(path);
							res = project;
							exists = project != null && project.exists();
							type = ClasspathItem.PROJECT;
						} else {
							IFolder folder = root.getFolder(p);
							res = folder;
							exists = folder != null && folder.exists();
							type = ClasspathItem.FOLDER;
						}
					}
					ppcontent[i] = new ClasspathItem(path, exists, type);
					// Set only for workspace entries; absolute entries keep a null resource.
					ppcontent[i].resource = res;
			    }
			}
		} else {
			// With no project there is no stored property, so the panel is filled from the
			// new-project defaults under this key.
			String path = "veltera.newproject.classpath";
			ppcontent = ClasspathItem.getClasspath(path);
		}
		panel.setClasspath(ppcontent);
		return contents;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean performOk() {
		// When the element is not a project, project stays null and the overload stores nothing
		// but still returns true.
		IProject project = null;
		try {
			project = PluginUtilities.castOrAdapt(getElement(), IProject.class);
		} catch (ClassCastException e) {}
		return performOk(project);
	}

	public boolean performOk(IProject project) {
		return performOk(project, true);
	}

	/**
	 * With saveProject false, only the persistent property is set and the project options are not
	 * saved.
	 */
	public boolean performOk(IProject project, boolean saveProject) {
		String value = getClasspath();
		if (project != null) {
			PluginUtilities.setPersistentProperty(
					project, "Default", "veltera.classpath", value);
			if (saveProject) {
				PluginUtilities.saveProjectOptions(project);
			}
		}
		return true;
	}

	/**
	 * Entries are joined with ';' in panel order. For example, items "a.jar" and "bin" give
	 * "a.jar;bin", and an empty list gives "".
	 */
	private String getClasspath() {
		ClasspathItem[] items = panel.getClasspath();
		StringBuilder sb = new StringBuilder();
		for (ClasspathItem item : items) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(item.path);
		}
		return sb.toString();
	}
}
