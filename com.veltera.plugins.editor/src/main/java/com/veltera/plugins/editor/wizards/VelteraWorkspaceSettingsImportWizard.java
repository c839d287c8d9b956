/*
 * Imports workspace-level plugin settings from a file chosen on a single page into the workspace
 * root, then offers to restart the workbench. performFinish reads the path from the page; null
 * means nothing was entered, and finish fails. On success a dialog gives Restart or Continue;
 * Restart restarts the workbench. Any exception is logged and keeps the wizard open.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The class defines the Wizard for the import of the workspace settings.
 */
public class VelteraWorkspaceSettingsImportWizard extends Wizard implements IImportWizard 
{
	private IWorkbench workbench;
	private VelteraWorkspaceSettingsImportPage page;

	public VelteraWorkspaceSettingsImportWizard() 
	{
		super();
		setWindowTitle("Import Workspace Settings");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
		this.workbench = workbench;
	}
	
	private void importSettings(String preferenceFile) throws Exception {
		// Settings are applied for the workspace root's OS path. An exception here skips the
		// restart dialog.
		VelteraEditorPlugin.importSettings(
			ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), 
			preferenceFile
		);

        // The dialog reuses the wizard shell's title and image. Its default button is index 1,
        // Continue.
        Shell shell = getContainer().getShell();
        MessageDialog dlg = new MessageDialog(
        		shell, 
        		shell.getText(), 
        		shell.getImage(), 
        		IsresourceBundle.getString("settings_imported_msg"), 
        		MessageDialog.INFORMATION, 
        		new String[] {"Restart", "Continue" }, 
        		1
        );
        // Index 0 is Restart. Closing the dialog any other way returns a different value and
        // simply continues.
        if(dlg.open() == 0) {
        	PlatformUI.getWorkbench().restart();
        }
	}

	@Override
	public boolean performFinish() 
	{
		String preferenceFile = page.getPreferenceFile();
		// Null until the page's combo text first changes.
		if(preferenceFile == null) return false;
		try 
		{
			importSettings(preferenceFile);
		} catch (Exception e) 
		{
			// Failures are logged. false keeps the wizard dialog open.
			PluginUtilities.log(e);
			return false;
		}
		return true;
	}

	public IWorkbench getWorkbench()
	{
		return workbench;
	}

	private VelteraWorkspaceSettingsImportPage createPage()
	{
		return new VelteraWorkspaceSettingsImportPage();
	}
	
	@Override
	public void addPages() 
	{
		page = createPage();
		page.setWizard(this);
		addPage(page);
	}
}
