/*
 * Exports a project's saved settings to a file the user picks, using two pages: one to choose the
 * project and one to choose the destination. On finish, the wizard gets the project's nature and
 * reads the project-root ".iscoboloptions" file through it. It then empties the file-level
 * settings and saves the rest to the chosen path. Any missing project, missing nature, or read or
 * write failure makes performFinish return false.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraNatureExt;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.ProjectSettingList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * It is a wizard for exporting a property file from a project.
 */
public class VelteraPropertiesExportWizard extends Wizard implements IExportWizard 
{
	/**
	 * Set by init and read in addPages, where the selection seeds the project page, so init must
	 * run before addPages for that page to get it.
	 */
	private IWorkbench workbench;
	private IStructuredSelection selection;
	private VelteraProjectSelectionWizardPage page1;
	private FileSelectionWizardPage page2;

	public VelteraPropertiesExportWizard()
	{
		super();
		setWindowTitle("Export Project Properties");
	}
	
	@Override
	public boolean performFinish() 
	{
		// Null when no project is chosen. Returning false keeps the wizard dialog open.
		IProject prj = page1.getParentProject();
		if(prj == null) return false;
		VelteraNatureExt nature = null;
		try
		{
			// Null when the project lacks this nature. getNature throws CoreException when the
			// project does not exist or is closed.
			nature = (VelteraNatureExt) prj.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt");
		} catch (CoreException e1)
		{
			return false;
		}
		if(nature == null) return false;
		String filename = page2.getFileName();
		File file = new File(filename);
		// The settings live in this fixed file at the project root. The source path does not
		// depend on the chosen destination.
		IFile projectFile = prj.getFile(new Path(".iscoboloptions"));
		
		// Check if the project has settings
		InputStream fis = null;
		ProjectSettingList psl = null;
		FileOutputStream fos = null;
		try {
			// Runs before the settings file is opened. A CoreException from it or from getContents
			// ends the export with false.
			nature.checkExists();
			fis = projectFile.getContents();
			psl = VelteraNatureExt.loadOptions(fis);
			// An empty map replaces the loaded file settings, so the written copy carries none of
			// them.
			psl.setFileSettings(new LinkedHashMap() );
			// Creates the destination file, or truncates it if it exists, only after the settings
			// have loaded.
			fos = new FileOutputStream(file);
			psl.save(fos);
		} catch (CoreException e1) {
			return false;
		} catch (IOException e1) {
			return false;
		} finally {
			// Each stream is closed on its own, and close errors are swallowed, so a failed close
			// never changes the returned result.
			if(fis != null)
				try { fis.close(); } catch (IOException e) {}
			if(fos != null)
				try { fos.close(); } catch (IOException e) {}
		}
		
		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
		this.workbench = workbench;
		this.selection = selection;
	}
	
	@SuppressWarnings("restriction")
	@Override
	public void addPages() 
	{
		page1 = new VelteraProjectSelectionWizardPage(
				"IscobolPropertiesExportPage1", 
				"Export Project Properties",
				IsresourceBundle.getString("sel_src_prj_lbl"), 
				selection
		);
		page1.setWizard(this);
		addPage(page1);

		page2 = new FileSelectionWizardPage(
				"IscobolPropertiesExportPage2", 
				"Export Project Properties",
				IsresourceBundle.getString("dst_propfile_lbl") + ":",
				IsresourceBundle.getString("sel_propfile_lbl"),
				new String[]{ "*.iscoboloptions", "*.*" },
				true
		);
		page2.setWizard(this);
		addPage(page2);
		// Makes Back on the file page return to the project page.
		page2.setPreviousPage(page1);
	}
	
	public IWorkbench getWorkbench()
	{
		return workbench;
	}
	
	public IStructuredSelection getSelection()
	{
		return selection;
	}

}
