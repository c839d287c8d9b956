/*
 * Wizard page that creates a new program or screen file from an example and then fills it from
 * entries in a separate example bundle. The constructor reads the example's type once, and the
 * resulting screen flag drives the default extension, the validation rules and whether screen
 * files are copied. createNewFile completes the name and lets the superclass create the file.
 * copyFiles then writes the main example content and passes each configured group to a copier,
 * which picks a project folder and hands the entries to copyData. The superclass's advanced and
 * link options are switched off.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.osgi.framework.Bundle;

/*
 * Create a new file inside the current project.
 * 
 */
public class VelteraNewExamplePage extends WizardNewFileCreationPage {
	/**
	 * Configuration element describing the example; when null, nothing is copied and the page
	 * behaves as a plain non-screen file page.
	 */
	private IConfigurationElement example;
	/**
	 * True only when the type attribute is exactly "screen"; fixed after construction.
	 */
	private boolean isScreenExample;
	/**
	 * Symbolic name of the bundle the example files are read from; if that bundle is not
	 * installed, the new file stays as the superclass created it.
	 */
	public static final String EXAMPLE_PLUGIN_ID = "com.veltera.plugins.examples.VelteraExamples";

	public VelteraNewExamplePage(String title, String description,
			IStructuredSelection selection, IConfigurationElement example) {
		super(title, selection);
		super.setDescription(description);
		this.example = example;
		if (this.example != null) {
			String type = this.example.getAttribute("type");
			// Case-sensitive match, so a type of "Screen" is treated as non-screen.
			if (type != null && type.equals("screen")) {
				isScreenExample = true;
			}
		}
	}

	/**
	 * Creates a new file resource in the selected container with the selected
	 * name. Creates any missing resource containers along the path; does not
	 * create missing resources.
	 */
	public IFile createNewFile() {
		String partialPath = getFileName();

		// separate the path from the extension
		String ext = null;
		int dot;
		// A dot counts as an extension separator only if something follows it: "demo.txt" yields
		// "txt", while "demo." leaves ext null with dot at 4.
		if ((dot = partialPath.lastIndexOf('.')) >= 0
				&& dot < partialPath.length() - 1) {
			ext = partialPath.substring(dot + 1);
		}

		if (ext == null) {
			if (isScreenExample) {
				ext = "isp"; //$NON-NLS-1$
			} else {
				ext = "cbl"; //$NON-NLS-1$
			}
			// A trailing dot is reused, so "demo." becomes "demo.cbl" (or "demo.isp") rather than
			// "demo..cbl"; a name with no dot gets one added.
			if (dot >= 0) {
				setFileName(partialPath + ext);
			} else {
				setFileName(partialPath + '.' + ext);
			}
		}

		// The name must be completed before this call because the superclass creates the file from
		// the page's current name.
		final IFile file = super.createNewFile();

		// Copy the example files
		if (example != null) {
			String filename = example.getAttribute("filename");
			// Without a filename attribute the supplementary groups are not copied either, since
			// copyFiles is never reached.
			if (filename != null && filename.length() > 0) {
				Bundle bundle = Platform.getBundle(EXAMPLE_PLUGIN_ID);
				if (bundle != null) {
					copyFiles(bundle, filename, file);
				}
			}
		}

		return file;
	}

	public boolean isScreenExample() {
		return isScreenExample;
	}

	/*
	 * Copy the example file represented by <code>fullPath</code> to
	 * <code>destinationFile</code>.
	 */
	private void copyFiles(Bundle bundle, String fullPath,
			IFile destinationFile) {

		InputStream source = null;
		try {
			// Entry path is relative to the bundle root; when it is absent the user sees an error
			// box, but the method still goes on to the supplementary groups.
			URL url = bundle.getEntry(fullPath);
			if (url != null) {
				source = url.openStream();
			} else {
				MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
				mb.setMessage(IsresourceBundle
						.getString("example_not_found_msg"));//$NON-NLS-1$
				mb.open();
			}
		} catch (IOException e) {
		}
		if (source != null) {
			PluginUtilities.modifyFile(destinationFile, source, true, true);
			try {
				source.close();
			} catch (IOException e) {
			}
		}

		// Create, if necessary, additional sourcefiles
		IContainer containerFolder = getContainerFolder();
		// The project comes from the container chosen on the page; if that path does not resolve
		// to a container, no supplementary group is copied.
		IProject project = null;
		if (containerFolder != null) {
			project = containerFolder.getProject();
		}
		if (project != null) {
			// sourcefiles
			IConfigurationElement[] sourcefiles = example
					.getChildren("sourcefiles"); //$NON-NLS-1$
			if (sourcefiles != null && sourcefiles.length > 0) {
				// Only the first sourcefiles element is used; any further ones are ignored, and
				// the same holds for the other groups below.
				copySourcefiles(bundle, sourcefiles[0], project);
			}

			// screenfiles
			if (isScreenExample) {
				// Screen files are copied only for screen examples, even when a non-screen example
				// declares them.
				IConfigurationElement[] screenfiles = example
						.getChildren("screenfiles"); //$NON-NLS-1$
				if (screenfiles != null && screenfiles.length > 0) {
					copyScreenfiles(bundle, screenfiles[0], project);
				}
			}

			// copyfiles
			IConfigurationElement[] copyfiles = example
					.getChildren("copyfiles"); //$NON-NLS-1$
			if (copyfiles != null && copyfiles.length > 0) {
				copyCopyfiles(bundle, copyfiles[0], project);
			}

			// resources
			IConfigurationElement[] resourceGroups = example
					.getChildren("resources"); //$NON-NLS-1$
			if (resourceGroups != null && resourceGroups.length > 0) {
				copyResources(bundle, resourceGroups[0], project);
			}
		}
	}

	/*
	 * Add required copyfiles to the project
	 * 
	 * @param cfGroup
	 */
	private void copyCopyfiles(Bundle bundle,
			IConfigurationElement cfGroup, IProject project) {
		IConfigurationElement[] cfiles = cfGroup.getChildren("copyfile"); //$NON-NLS-1$
		if (cfiles == null || cfiles.length == 0) {
			return;
		}
		IContainer[] c = null;
		try {
			// The project's current setting mode selects which list of copy folders applies.
			String mode = PluginUtilities
					.getCurrentSettingMode(project);
			c = PluginUtilities.getCopyFolders(project, mode);
		} catch (CoreException e) {
		}
		IContainer cfolder = null;
		// If the lookup fails or returns no folders, a "cpy" folder at the project root is created
		// and used; otherwise only the first folder receives files.
		if (c == null || c.length == 0) {
			cfolder = project.getFolder(new Path("cpy")); //$NON-NLS-1$
			PluginUtilities.createFolder((IFolder) cfolder);
		} else {
			// uses the first folder by default
			cfolder = c[0];
		}
		copyData(bundle, cfiles, cfolder);
	}

	/*
	 * Add required resources to the project
	 * 
	 * @param resources
	 */
	private void copyResources(Bundle bundle,
			IConfigurationElement resources, IProject project) {
		IConfigurationElement[] resourceFiles = resources
				.getChildren("resource"); //$NON-NLS-1$
		if (resourceFiles == null || resourceFiles.length == 0) {
			return;
		}
		IFolder r = null;
		try {
			r = PluginUtilities.getResourcesFolder(project);
		} catch (CoreException e) {
		}
		// Falls back to a "resourcesdir" folder at the project root when the lookup fails or finds
		// nothing; source and screen files follow the same pattern below.
		if (r == null) {
			r = project.getFolder(new Path("resourcesdir")); //$NON-NLS-1$
			PluginUtilities.createFolder(r);
		}
		copyData(bundle, resourceFiles, r);
	}

	/*
	 * Add required sourcefiles to the project
	 * 
	 * @param copyfiles
	 */
	private void copySourcefiles(Bundle bundle,
			IConfigurationElement copyfiles, IProject project) {
		IConfigurationElement[] sourcefiles = copyfiles
				.getChildren("sourcefile"); //$NON-NLS-1$
		if (sourcefiles == null || sourcefiles.length == 0) {
			return;
		}
		IContainer src = null;
		try {
			src = PluginUtilities.getSourceFolder(project);
		} catch (CoreException e) {
		}
		if (src == null) {
			src = project.getFolder(new Path("sourcedir")); //$NON-NLS-1$
			PluginUtilities.createFolder((IFolder) src);
		}
		copyData(bundle, sourcefiles, src);
	}

	/*
	 * Add required screenfiles to the project
	 * 
	 * @param screenfiles
	 */
	private void copyScreenfiles(Bundle bundle,
			IConfigurationElement screenfiles, IProject project) {
		IConfigurationElement[] sfiles = screenfiles
				.getChildren("screenfile"); //$NON-NLS-1$
		if (sfiles == null || sfiles.length == 0) {
			return;
		}
		IContainer screen = null;
		try {
			screen = PluginUtilities.getScreenFolder(project);
		} catch (CoreException e) {
		}
		if (screen == null) {
			screen = project.getFolder(new Path("screendir")); //$NON-NLS-1$
			PluginUtilities.createFolder((IFolder) screen);
		}
		copyData(bundle, sfiles, screen);
	}

	/**
	 * Copies each bundle entry named by a child's filename attribute into parent, naming the
	 * target after the last segment of the entry's path, so "examples/cpy/rec.cpy" lands as
	 * "rec.cpy". Existing targets are overwritten through modifyFile and new ones are made through
	 * createFile. Children with no filename or no bundle entry are skipped, and an IOException on
	 * one entry does not stop the rest.
	 */
	private void copyData(Bundle bundle,
			IConfigurationElement[] files, IContainer parent) {
		for (int i = 0; i < files.length; i++) {
			String filename = files[i].getAttribute("filename"); //$NON-NLS-1$
			if (filename != null && filename.length() > 0) {
				InputStream source = null;
				try {
					URL url = bundle.getEntry(filename);
					if (url != null) {
						source = url.openStream();
						File gtkFile = new File(url.getFile());
						IFile modelFile = parent.getFile(new Path(gtkFile
								.getName()));
						if (modelFile.exists()) {
							PluginUtilities.modifyFile(modelFile, source, true,
									true);
						} else {
							PluginUtilities.createFile(modelFile, source, true);
						}
					}
				} catch (IOException e) {
				}
				// Closed even when the write threw after the stream was opened.
				if (source != null) {
					try {
						source.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc) Method declared on WizardNewFileCreationPage Creation of
	 * the advanced controls is inhibited.
	 */
	protected void createAdvancedControls(Composite parent) {
	}

	/*
	 * (non-Javadoc) Method declared on WizardNewFileCreationPage, link
	 * creation is inhibited.
	 */
	protected void createLinkTarget() {
	}

	/*
	 * (non-Javadoc) Method declared on WizardNewFileCreationPage
	 */
	protected void handleAdvancedButtonSelect() {
	}

	/**
	 * Always OK: with link creation suppressed, no linked-resource check can block the page.
	 */
	protected IStatus validateLinkedResource() {
		return Status.OK_STATUS;
	}

	/**
	 * Null when the selected container path does not exist in the workspace or names a file.
	 */
	private IContainer getContainerFolder() {
		IPath containerPath = getContainerFullPath();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IResource r = workspace.getRoot().findMember(containerPath);
		if (r instanceof IContainer) {
			return (IContainer) r;
		}
		return null;
	}

	/**
	 * @see WizardNewFileCreationPage#validatePage()
	 */
	protected boolean validatePage() {
		// The extra rules run only after the superclass has accepted the name and container.
		boolean valid = super.validatePage();
		if (!valid) {
			return valid;
		}
		IContainer c = getContainerFolder();
		if (isScreenExample) {
			String fileName = getFileName();
			// Case-sensitive suffix check, so "DEMO.ISP" is rejected.
			if (fileName == null || !fileName.endsWith(".isp")) {//$NON-NLS-1$
				setErrorMessage(IsresourceBundle
						.getString("file_must_have_isp_ext_msg"));//$NON-NLS-1$;
				valid = false;
			} else {
				if (c != null && PluginUtilities.isScreenFolder(c)) {
					// Clearing the message removes an error left over from an earlier edit.
					setErrorMessage(null);
				} else {
					setErrorMessage(IsresourceBundle
							.getString("file_not_in_screen_fld_msg"));//$NON-NLS-1$;
					valid = false;
				}
			}
		} else {
			// Non-screen examples only need a container accepted by isInSourceFolder, whereas
			// screen examples are checked with isScreenFolder.
			if (c != null && PluginUtilities.isInSourceFolder(c)) {
				setErrorMessage(null);
			} else {
				setErrorMessage(IsresourceBundle
						.getString("file_not_in_src_fld_msg"));//$NON-NLS-1$;
				valid = false;
			}
		}

		return valid;
	}

}
