/*
 * Builds the tab set for a client launch configuration dialog: three fixed tabs, plus source
 * lookup when launching in debug mode.
 */
package com.veltera.plugins.editor.launch;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

public class VelteraClientLaunchConfigurationTabGroups extends
		AbstractLaunchConfigurationTabGroup {

    /**
     * Tabs appear in the order they are added; the source lookup tab is added only in debug mode.
     */
    public void createTabs(ILaunchConfigurationDialog dialog, String modeStr) {
        List<ILaunchConfigurationTab> tabs = new ArrayList<ILaunchConfigurationTab>();
        tabs.add(new ClientConfTab());
        tabs.add(new ClientClasspathTab());
        tabs.add(new ClientEnvironmentTab());
        // The mode must be non-null and is compared exactly, so any other mode, such as run,
        // leaves out the source lookup tab.
        if (modeStr.equals(ILaunchManager.DEBUG_MODE))
            tabs.add(new SourceLookupTab());
        // Fills the inherited tab array that the superclass returns from getTabs.
        this.fTabs = tabs
                .toArray(new ILaunchConfigurationTab[tabs.size()]);
    }
}
