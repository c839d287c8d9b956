/*
 * Runs the CopyGen tool in a new JVM, taking its arguments from launch configuration attributes
 * that CopyGenManager fills in and its classpath from the manager's preferences. When the process
 * starts and the output directory's parent maps to a workspace folder, a background thread waits
 * for the process and refreshes that folder after a zero exit code. The launch call itself does
 * not wait for the tool to finish.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CopyGenLaunchConfigurationDelegate extends VelteraToolsLaunchConfigurationDelegate {

	public static final String ID = "CopyGenConfigurationType";

	public static final String OUTPUT_DIR_ATTR = "copygen.outputdir";

	public static final String PACKAGE_ATTR = "copygen.package";
	
	public static final String CLASSES_ATTR = "copygen.classes";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {

		CopyGenManager manager = ExternalToolManager.getInstance(CopyGenManager.class);
		String outputDir = configuration.getAttribute(OUTPUT_DIR_ATTR, "");
		String packageName = configuration.getAttribute(PACKAGE_ATTR, "");
		// The raw empty-list default is what needs the unchecked suppression. An absent attribute
		// yields no class names.
		List<String> classNames = configuration.getAttribute(CLASSES_ATTR, Collections.EMPTY_LIST);

		StringBuilder classPath = new StringBuilder();
		checkClasspath(manager.getClasspath(), classPath);

		List<String> command = new ArrayList<String>();
		command.add(PluginUtilities.getJavaCmd());
		command.add("-cp");
		command.add(classPath.toString());
		command.add("com.veltera.compiler.CopyGen");
		if (packageName.length() > 0) {
			command.add("-p");
			command.add(packageName);
		}
		// Class names follow -p and precede -d, in their stored order.
		for (String className : classNames) {
			command.add(className);
		}
		if (outputDir.length() > 0) {
			command.add("-d");
			command.add(outputDir);
		}
		final Process process = createProcess(command, IsresourceBundle.getString("copygen_desc_lbl"), launch, manager);
		// This is computed even when outputDir is empty; new File("") has no parent, so no refresh
		// thread starts.
		final IContainer workspaceOutputFolder = getWorkspaceOutputFolder(outputDir); 
		if (process != null && workspaceOutputFolder != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int ret = 0;
					try {
						// ret starts at 0, so an interrupted wait still leads to the refresh.
						ret = process.waitFor();
					} catch (InterruptedException e) {
					}
					if (ret == 0) {
						// refresh workspace container 
						try {
							// The parent folder is refreshed to full depth, which covers the
							// output directory and everything generated beneath it.
							workspaceOutputFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
						} catch (CoreException e) {
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Looks up the parent of the output path, not the path itself. For /ws/proj/gen it returns the
	 * folder mapped to /ws/proj. It returns null when there is no parent or no workspace container
	 * maps to it.
	 */
	private IContainer getWorkspaceOutputFolder(String outputDir) {
		File outputFile = new File(outputDir);
		if (outputFile.getParentFile() != null) {
			IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(outputFile.getParentFile().toURI());
			if (containers != null && containers.length > 0) {
				// return the first workspace container mapped to the parent of the output path
				return containers[0];
			}
		}
		return null;
	}

}
