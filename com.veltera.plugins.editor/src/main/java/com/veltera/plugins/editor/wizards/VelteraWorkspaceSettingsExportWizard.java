/*
 * Writes the plugin's workspace-level settings to a .prefs file chosen on a single page, then
 * records that path in a preference list of recent files. The list is a ';'-separated string
 * capped by another preference (default 5), with the newest path first. The workspace import page
 * fills its combo from this same list. A null file name or any exception during export makes
 * finish return false, and the exception is logged.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.preferences.VelteraPreferenceInitializer;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This class is the wizard for export the Workspace plugin settings.
 */
public class VelteraWorkspaceSettingsExportWizard extends Wizard implements IExportWizard
{
	private IWorkbench workbench;
	private FileSelectionWizardPage page;

	public VelteraWorkspaceSettingsExportWizard() 
	{
		super();
		setWindowTitle("Export Workspace settings");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
		this.workbench = workbench;
	}

	/**
	 * This method export the settings in the specified file
	 * @param settingsFile The file in which save the preferences.
	 * @throws Exception If an I/O error occurs.
	 */
	private void exportSettings(String settingsFile) throws Exception
	{
		// The workspace root's OS path and the target file name are passed to the plugin. Any
		// exception here skips the recent-list update entirely.
		VelteraEditorPlugin.exportSettings(
			ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), 
			settingsFile
		);

		int numSaved = VelteraPreferenceInitializer.getValueFromPreferences(
				"veltera.preferences.numsavedsettings", 
				5
		);
		String savedSettings = VelteraPreferenceInitializer.getValueFromPreferences(
			"veltera.preferences.savedsettings", 
			""
		);
		// A LinkedHashSet keeps stored order and collapses duplicate entries.
		Set<String> set = new LinkedHashSet<String>();
		StringTokenizer st = new StringTokenizer(savedSettings, ";");
		while(st.hasMoreTokens())
			set.add(st.nextToken());
		
		// A path already in the list leaves it untouched, and the path is not moved to the front.
		if(!set.contains(settingsFile)) {
			String newValue;
			if(set.isEmpty()) {
				newValue = settingsFile;
			} else {
				// The oldest entries beyond the cap are dropped. For example, with a cap of 5,
				// "a;b;c;d;e" plus f becomes "f;a;b;c;d".
				StringBuilder sb = new StringBuilder(settingsFile);
				// Counts the new path. With a cap of 1 or less the loop adds nothing, so the list
				// becomes just the new path.
				int kept = 1;
				for(String s : set) {
					if(kept >= numSaved) break;
					sb.append(';').append(s);
					kept++;
				}
				newValue = sb.toString();
			}
			VelteraPreferenceInitializer.setValueToPreferences("veltera.preferences.savedsettings", newValue);
		}
	}

	@Override
	public boolean performFinish() 
	{
		String fileName = page.getFileName();
		// Null when no file has been chosen, so the wizard stays open.
		if(fileName == null) return false;
		try
		{
			exportSettings(fileName);
		} catch (Exception e)
		{
			// Errors are logged rather than shown, and false keeps the dialog open.
			PluginUtilities.log(e);
			return false;
		}
		return true;
	}

	public IWorkbench getWorkbench()
	{
		return workbench;
	}

	@SuppressWarnings("restriction")
	@Override
	public void addPages() 
	{
		page = new FileSelectionWizardPage(
				"VelteraWorkspaceSettingsExportPage", 
				"Export Workspace settings",
				IsresourceBundle.getString("to_pref_file_lbl"),
				IsresourceBundle.getString("invalid_path_lbl"),
				new String[] { "*.prefs" },
				true
		);
		page.setWizard(this);
		addPage(page);
	}
}
