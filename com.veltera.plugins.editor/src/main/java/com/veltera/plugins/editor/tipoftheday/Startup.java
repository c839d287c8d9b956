/*
 * Shows the tip-of-the-day dialog once the workbench starts, unless the user has turned it off. It
 * collects the .html entries under the tip bundle's "contents" folder and turns each into a file
 * path by prefixing the bundle's install location. The dialog is then opened on the UI thread, and
 * unticking its toggle writes the preference that makes later startups return early.
 */
package com.veltera.plugins.editor.tipoftheday;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Display tip-of-the-day at Eclipse startup
 */

public class Startup implements IStartup {

	public void earlyStartup() {
		if (!VelteraEditorPlugin.getBooleanFromStore("veltera.tipoftheday.show"))
			return;
		// With no tip bundle installed there is nothing to show, so the method quits quietly.
		Bundle bundle = Platform.getBundle("com.veltera.plugins.tipoftheday");
		if (bundle == null)
			return;
		final ArrayList htmlFiles = new ArrayList();
		Enumeration entries = bundle.getEntryPaths("contents");
		
		String pluginPath = null;
		try {
			pluginPath = PluginUtilities.getPluginInstallLocation("com.veltera.plugins.tipoftheday");
		} catch (Exception e) {
			// If the install location can't be resolved, no path can be built, so no dialog is
			// shown.
			return;
		}
		while (entries.hasMoreElements()) {
			String entry = (String) entries.nextElement();
			if (entry.endsWith(".html") && bundle.getEntry(entry) != null) {
				htmlFiles.add(pluginPath + entry);
			}
		}
		if (htmlFiles.size() == 0)
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// Widgets must be built on the display thread, so the dialog is handed to it rather than
		// opened here.
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				TipOfTheDayDialog dialog = new TipOfTheDayDialog(workbench.getActiveWorkbenchWindow().getShell(),(String[]) htmlFiles.toArray(new String[htmlFiles.size()]), true);
				dialog.open();
				if (!dialog.getToggleState()) { // switch off
					VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.tipoftheday.show", false);
				}
			}
			
		});
	}

		
}
