package com.veltera.plugins.editor.launch;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class VelteraLaunchConfigurationTabGroups extends AbstractLaunchConfigurationTabGroup {


	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		createTabs(dialog, mode, false);
	}

	/**
	 * Tab order is Run, then Coverage (only in "velteraCoverage" mode), then Profiler (every mode
	 * but debug), then Classpath and Environment. The last two are created first because RunTab is
	 * given references to them.
	 */
	protected void createTabs(ILaunchConfigurationDialog dialog, String mode,
			boolean isUnitTest) {
		ClasspathTab classpathTab = new ClasspathTab();
		EnvironmentTab environmentTab = new EnvironmentTab();
		List tabs = new ArrayList();
		boolean isCoverage = "velteraCoverage".equals(mode);
		tabs.add(new RunTab(classpathTab, environmentTab, isCoverage,
				isUnitTest));
		if (isCoverage) {
			tabs.add(new CoverageTab());
		}
		// add profiler
		if (!ILaunchManager.DEBUG_MODE.equals(mode)) {
			tabs.add(new ProfilerTab());
		}
		tabs.add(classpathTab);
		tabs.add(environmentTab);
		fTabs = (ILaunchConfigurationTab[]) tabs
				.toArray(new ILaunchConfigurationTab[tabs.size()]);
	}
}
