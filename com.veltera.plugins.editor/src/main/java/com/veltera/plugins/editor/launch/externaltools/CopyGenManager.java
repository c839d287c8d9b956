/*
 * Holds the CopyGen output directory, package and class names set before a launch, and
 * setAttributes writes them under the keys the CopyGen delegate reads back. The classpath comes
 * from the preference key this manager reports. stop clears all three fields after the base stop
 * runs, so each launch needs them set again.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import java.util.Arrays;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class CopyGenManager extends ExternalToolManager {
	
	private String outputDirectory;
	private String packageName;
	private String[] classNames;
	
	@Override
	public String getAlreadyStartedMessage() {
		return IsresourceBundle.getString("copygen_already_started_msg");
	}

	@Override
	public String getId() {
		return CopyGenLaunchConfigurationDelegate.ID;
	}

	@Override
	public String getLabel() {
		return IsresourceBundle.getString("copygen_lbl");
	}

	@Override
	public String getClasspathPreferenceKey() {
		return "veltera.copygen.classpath";
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public String getPackage() {
		return packageName;
	}

	public void setPackage(String packageName) {
		this.packageName = packageName;
	}

	public String[] getClassNames() {
		return classNames;
	}

	public void setClassNames(String[] classNames) {
		this.classNames = classNames;
	}

	@Override
	protected void setAttributes(ILaunchConfigurationWorkingCopy workingCopy) {
		// The package and output directory are written only when non-null; the delegate treats a
		// missing value as "" and then omits -p or -d.
		if (packageName != null) {
			workingCopy.setAttribute(CopyGenLaunchConfigurationDelegate.PACKAGE_ATTR, packageName);
		}
		if (outputDirectory != null) {
			workingCopy.setAttribute(CopyGenLaunchConfigurationDelegate.OUTPUT_DIR_ATTR, outputDirectory);
		}
		// Class names are stored as a List, matching the List the delegate reads under
		// CLASSES_ATTR.
		workingCopy.setAttribute(CopyGenLaunchConfigurationDelegate.CLASSES_ATTR, Arrays.asList(classNames));
	}

	@Override
	public void stop(boolean reportInfo) {
		super.stop(reportInfo);
		outputDirectory = null;
		packageName = null;
		classNames = null;
	}

}
