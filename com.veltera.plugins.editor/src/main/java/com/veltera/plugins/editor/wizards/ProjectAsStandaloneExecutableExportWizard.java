/*
 * Exports a workspace project as a runnable bundle, either as a zip archive or as a folder tree.
 * addPages creates three pages, and a listener on the first passes the chosen project to the other
 * two. performFinish builds the project, optionally warns about error markers, then builds a
 * launcher jar in memory whose manifest starts StandaloneExecutableLauncher. It writes a
 * config.ini holding the launch command line and app name, then copies resources, compiled output,
 * library jars, optional sources and extra paths. The writeFile helpers write to the destination
 * folder when one is given and otherwise to the zip stream.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraNatureExt;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.builder.VelteraBuilder;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.wizards.util.StandaloneExecutableLauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ProjectAsStandaloneExecutableExportWizard extends Wizard implements IExportWizard {
	// The workbench
	private IWorkbench workbench;

	// The current selection
	private IStructuredSelection selection;

	// The wizard pages
	private VelteraProjectSelectionWizardPage		page1;
	private ProjectAsStandaloneExecutableExportPage2	page2;
	private ProjectAsStandaloneExecutableExportPage3	page3;

	/**
	 * Constructor
	 */
	public ProjectAsStandaloneExecutableExportWizard() {
		setWindowTitle("Export Project As Standalone Executable");
	}

	/**
	 * Walks a directory tree and copies every file through the stream-based writeFile. The entry
	 * path grows by one directory name per level, including the top directory's own name: "App"
	 * with folder "res" holding "a/b.txt" gives "App/res/a/b.txt". A non-directory that does not
	 * exist is skipped silently.
	 */
	private static void writeFile(final File baseDir, final ZipOutputStream zipOut, final String entryBaseName,
			final File file) throws IOException {
		if (file.isDirectory()) {
			final File[] fl = file.listFiles();
			for (int i = 0; i < fl.length; i++) {
				writeFile(baseDir, zipOut, entryBaseName + "/" + file.getName(), fl[i]);
			}
		} else {
			if (file.exists()) {
				final FileInputStream fis = new FileInputStream(file);
				writeFile(baseDir, zipOut, entryBaseName, file.getName(), fis);
				fis.close();
			}
		}
	}

	/**
	 * Writes one stream as entryBaseName/name, under baseDir when it is non-null (creating missing
	 * directories) or as a zip entry otherwise, so a null baseDir means zip mode. The buffer is
	 * sized from available() and filled by a single read, and the input stream is closed here as
	 * well.
	 */
	private static void writeFile(final File baseDir, final ZipOutputStream zipOut, final String entryBaseName,
			final String name, final InputStream in) throws IOException {
		final byte[] buff = new byte[in.available()];
		in.read(buff);
		if (baseDir != null) {
			final File dir = new File(baseDir.getAbsolutePath() + "/" + entryBaseName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			final FileOutputStream fos = new FileOutputStream(baseDir.getAbsolutePath() + "/" + entryBaseName + "/"
					+ name);
			fos.write(buff);
			fos.close();
		} else {
			zipOut.putNextEntry(new JarEntry(entryBaseName + "/" + name));
			zipOut.write(buff);
			zipOut.closeEntry();
		}
		in.close();
	}

	/**
	 * Adds only the .class files found directly in the folder (no recursion) to the jar, each as
	 * entryBaseName/fileName.
	 */
	private static void writeFiles(final File folder, final String entryBaseName, final JarOutputStream jos)
			throws IOException {
		final File[] fl = folder.listFiles((arg0, name) -> {
			return name.endsWith(".class");
		});
		for (int i = 0; i < fl.length; i++) {
			final JarEntry entry = new JarEntry(entryBaseName + "/" + fl[i].getName());
			jos.putNextEntry(entry);
			final FileInputStream fis = new FileInputStream(fl[i]);
			final byte[] b = new byte[fis.available()];
			fis.read(b, 0, b.length);
			fis.close();
			jos.write(b, 0, b.length);
			jos.closeEntry();
		}
	}

	/**
	 * Returns false, leaving the wizard open, when no project is selected or it lacks the nature.
	 * Returns true without exporting when the user cancels in the error dialog. Any exception
	 * during export is logged and gives false.
	 */
	@Override
	public boolean performFinish() {
		final IProject parentProject = page1.getParentProject();
		if (parentProject == null) {
			return false;
		}
		// Try to upcast this to an VelteraNature
		VelteraNatureExt iscNature = null;
		try {
			iscNature = (VelteraNatureExt) parentProject
					.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt");
		} catch (final CoreException e) {
			return false;
		}

		// Confirm that there is a nature, if not just return.
		if (iscNature == null) {
			return false;
		} else {
			ZipOutputStream zipOut = null;
			try {
				// Try to build the project and supress errors.
				new ProgressMonitorDialog(getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true,
						monitor -> {
							monitor.setTaskName("Building " + parentProject.getName() + " ...");
							try {
								VelteraBuilder.build(parentProject, VelteraBuilder.getVelteraProjectBuilder(),
										monitor);
							} catch (final CoreException e) {
							}
						});

				// Ask before exporting a project with errors, unless told not to.
				if (VelteraEditorPlugin.getIntFromStore("veltera.export.dontask") == 1) {
					final IMarker[] markers = parentProject.findMarkers(
							"org.eclipse.core.resources.problemmarker", true, IResource.DEPTH_INFINITE);
					// Only the first error-severity marker triggers the dialog; the loop breaks
					// after it whatever the answer.
					for (int i = 0; i < markers.length; i++) {
						if (markers[i].getAttribute("severity", 0) == IMarker.SEVERITY_ERROR) {
							final MessageDialogWithToggle dialog = new MessageDialogWithToggle(getContainer()
									.getShell(), getWindowTitle(), null, "Errors exist in '"
											+ parentProject.getName() + "' project. Proceed with export?",
											MessageDialog.NONE, new String[] { "Proceed",
											IsresourceBundle.getString("cancel_lbl") }, 0,
											"Always export without asking", false);
							final int result = dialog.open();

							VelteraEditorPlugin.getDefault().getPreferenceStore()
							.setValue("veltera.export.dontask",
									dialog.getToggleState() ? 0 : 1);

							// Button index 1 is the cancel label, so this ends the wizard without
							// writing anything.
							if (result == 1) {
								return true;
							}
							break;
						}
					}
				}

				// Main program class name
				final IFile mainFile = page2.getMainProgram();
				String mainProgram = PluginUtilities.getResourcePersistentProperty(mainFile, "classFile");
				if (mainProgram != null && mainProgram.length() > 0) {
					// Strips the six-character ".class" suffix and turns path separators into
					// dots: "pkg/Main.class" becomes "pkg.Main".
					mainProgram = mainProgram.substring(0, mainProgram.length() - 6).replace('/', '.');
				} else {
					mainProgram = PluginUtilities.getVelteraClassName(mainFile.getName());
				}

				String executableName = page2.getExecutableName();
				if (executableName == null || executableName.length() == 0) {
					// Defaults the executable name to the simple class name: "pkg.Main" gives
					// "Main", and "Main" stays "Main".
					final int dotPos = mainProgram.lastIndexOf('.');
					if (dotPos >= 0) {
						executableName = mainProgram.substring(dotPos + 1);
					} else {
						executableName = mainProgram;
					}
				}

				File exportDir = null;
				final String exportPath = page2.getDestinationFolder();
				final String buildName = parentProject.getName();
				// An empty destination folder selects zip mode; exportDir then stays null, which
				// routes every writeFile call to zipOut.
				if (exportPath == null || exportPath.length() == 0) {
					// create zip file
					final String fileName = page2.getArchiveFile();
					zipOut = new ZipOutputStream(new FileOutputStream(fileName));
				} else {
					// create folder
					exportDir = new File(exportPath);
				}

				File outputDir = null;
				// Resources folder and output folder of the project
				IContainer contentFolder = PluginUtilities.getResourcesFolder(parentProject);
				final String currentSettingMode = PluginUtilities.getCurrentSettingMode(parentProject);
				final String outputFolder = PluginUtilities.getOutputFolder(parentProject, currentSettingMode);
				// "." is kept when there is no output folder.
				String outputFolderName = ".";
				if (outputFolder != null) {
					outputDir = new File(outputFolder).getAbsoluteFile();
					outputFolderName = outputDir.getName();
				}

				final File pgm = new File(PluginUtilities.getPluginInstallLocation("com.veltera.plugins.libraries"));
				final File[] exportPaths = page3.getPathsToExport();

				// Entries start with "../" because config.ini and the launcher jar are written to
				// <project>/bin, beside the resources, libs and output folders. Example: JVM args
				// "-Xmx1g", resources "res", one library "a.jar", output "bin", main "pkg.Main"
				// give "-Xmx1g -cp ../res${ps}../libs/a.jar${ps}../bin pkg.Main". The ${ps} token
				// is stored literally between entries.
				final StringBuilder commandLine = new StringBuilder();
				if (page2.getJVMArguments() != null && page2.getJVMArguments().length() > 0) {
					commandLine.append(page2.getJVMArguments());
					commandLine.append(" ");
				}
				commandLine.append("-cp ");
				commandLine.append("../");
				commandLine.append(contentFolder.getName());
				// These library jars appear both in the classpath and in the copy loop further
				// down, so both lists stay in step.
				final File[] jarFiles = new File(pgm.getAbsolutePath() + File.separator + "libs")
						.listFiles((arg0, fileName) -> {
							return fileName.endsWith(".jar");
						});
				for (int i = 0; i < jarFiles.length; i++) {
					commandLine.append("${ps}../libs/" + jarFiles[i].getName());
				}
				if (exportPaths != null && exportPaths.length > 0) {
					for (int i = 0; i < exportPaths.length; i++) {
						commandLine.append("${ps}../libs/" + exportPaths[i].getName());
					}
				}
				commandLine.append("${ps}../");
				commandLine.append(outputFolderName);
				commandLine.append(" ");
				commandLine.append(mainProgram);
				if (page2.getProgramArguments() != null && page2.getProgramArguments().length() > 0) {
					commandLine.append(" ");
					commandLine.append(page2.getProgramArguments());
				}

				final Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS,
						StandaloneExecutableLauncher.class.getName());

				// The launcher jar is assembled in memory and written later like any other file.
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final JarOutputStream jos = new JarOutputStream(out, manifest);

				String osPath = FileLocator.toFileURL(
						VelteraEditorPlugin.getDefault().getBundle().getEntry("/")).getPath();
				// On Windows the file URL path looks like "/C:/...", so the leading slash is
				// dropped to get a usable path.
				if (Platform.getOS().equals("win32")) {
					osPath = osPath.substring(1);
				}

				// Copies the compiled launcher classes from the plugin's own bin folder into the
				// jar under the same package path.
				writeFiles(new File(osPath + "/bin/com/veltera/plugins/editor/wizards/util"),
						"com/veltera/plugins/editor/wizards/util", jos);
				// The jar must be closed before out.toByteArray() so that all entry data is
				// flushed.
				jos.close();
				final Properties config = new Properties();
				// config.ini carries two keys, commandline and appname, stored as a standard
				// Properties file.
				config.setProperty("commandline", commandLine.toString());
				config.setProperty("appname", executableName);
				final ByteArrayOutputStream configOut = new ByteArrayOutputStream();
				config.store(configOut, null);
				configOut.close();
				ByteArrayInputStream in = new ByteArrayInputStream(configOut.toByteArray());
				writeFile(exportDir, zipOut, buildName + "/bin", "config.ini", in);
				in.close();
				in = new ByteArrayInputStream(out.toByteArray());
				writeFile(exportDir, zipOut, buildName + "/bin", executableName + ".jar", in);
				in.close();

				// resources
				writeFile(exportDir, zipOut, buildName,
						new File(contentFolder.getLocation().toOSString()));
				// bins
				if (outputDir != null) {
					writeFile(exportDir, zipOut, buildName, outputDir);
				}

				for (int i = 0; i < jarFiles.length; i++) {
					final FileInputStream jarIn = new FileInputStream(jarFiles[i]);
					writeFile(exportDir, zipOut, buildName + "/libs", jarFiles[i].getName(), jarIn);
					jarIn.close();
				}
				// Sources and copy folders are added only on request; contentFolder is reused here
				// for the source folder.
				if (page2.getExportSources()) {
					contentFolder = PluginUtilities.getSourceFolder(parentProject);
					writeFile(exportDir, zipOut, buildName,
							new File(contentFolder.getLocation().toOSString()));

					final IContainer[] folders = PluginUtilities.getCopyFolders(parentProject, currentSettingMode);
					for (int i = 0; i < folders.length; i++) {
						writeFile(exportDir, zipOut, buildName,
								new File(folders[i].getLocation().toOSString()));
					}
				}
				// Extra paths go under libs. A directory keeps its own name there, while a plain
				// file lands directly in libs, which matches the classpath names built above.
				if (exportPaths != null && exportPaths.length > 0) {
					for (int i = 0; i < exportPaths.length; i++) {
						writeFile(exportDir, zipOut, buildName + "/libs", exportPaths[i]);
					}
				}

				// Closing the zip writes its central directory; without it the archive is
				// incomplete.
				if (zipOut != null) {
					// close zip file
					zipOut.close();
				}
				return true;
			} catch (final Exception ex) {
				// Closes the partial archive before logging so the file handle is released; a
				// failure while closing is ignored.
				if (zipOut != null) {
					try {
						zipOut.close();
					} catch (final IOException e) {
					}
				}
				PluginUtilities.logError(ex.getMessage());
				PluginUtilities.log(ex);
				return false;
			}
		}
	}

	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	/**
	 * Adding the pages to the wizard.
	 */

	@Override
	public void addPages() {
		page1 = new VelteraProjectSelectionWizardPage("ProjectAsStandaloneExecutableExportPage",
				"Export Project As Standalone Executable", IsresourceBundle.getString("sel_src_prj_lbl"),
				selection);
		// Keeps pages two and three pointed at whichever project is currently selected on page
		// one.
		page1.setListener(event -> {
			page2.setSelectedProject(page1.getParentProject());
			page3.setSelectedProject(page1.getParentProject());
		});
		page1.setWizard(this);
		addPage(page1);

		page2 = new ProjectAsStandaloneExecutableExportPage2(
				ProjectAsStandaloneExecutableExportPage2.class.getName());
		page2.setWizard(this);
		addPage(page2);
		// The previous-page links make the back button go from page three to two to one.
		page2.setPreviousPage(page1);

		page3 = new ProjectAsStandaloneExecutableExportPage3(
				ProjectAsStandaloneExecutableExportPage3.class.getName());
		page3.setWizard(this);
		addPage(page3);
		page3.setPreviousPage(page2);
	}

	// Accessors
	/**
	 * @return the workbench
	 */
	public IWorkbench getWorkbench() {
		return workbench;
	}

	/**
	 * @return the selection
	 */
	public IStructuredSelection getSelection() {
		return selection;
	}
}
