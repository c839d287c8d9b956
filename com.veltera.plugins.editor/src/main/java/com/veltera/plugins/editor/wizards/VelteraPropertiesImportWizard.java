/*
 * Loads settings from a file the user picks and applies them to a chosen project, using a project
 * page and a source-file page. On finish, it looks up the project's nature and checks that the
 * file exists. It then parses the file, empties its file-level settings and hands the result to
 * the nature as the project settings. A missing project, missing nature, missing file, or I/O or
 * core failure returns false.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraNatureExt;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.ProjectSettingList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * It is a wizard that import a properties file in a project.
 */
public class VelteraPropertiesImportWizard extends Wizard implements
		IImportWizard {
	/**
	 * Filled by init. The selection is passed to the project page in addPages.
	 */
	private IWorkbench workbench;
	private IStructuredSelection selection;
	private VelteraProjectSelectionWizardPage page1;
	private FileSelectionWizardPage page2;

	public VelteraPropertiesImportWizard()
	{
		super();
		setWindowTitle("Import Project Properties");
	}
	
	@Override
	public boolean performFinish() 
	{
		// No chosen project means finish fails and the dialog stays open.
		IProject prj = page1.getParentProject();
		if(prj == null) return false;
		VelteraNatureExt nature = null;
		try
		{
			// Null when the nature is not on the project; a closed or missing project throws
			// instead.
			nature = (VelteraNatureExt) prj.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt");
		} catch (CoreException e1)
		{
			return false;
		}
		if(nature == null) return false;
		String filename = page2.getFileName();
		File file = new File(filename);
		// A nonexistent path fails here, before any stream is opened.
		if(!file.exists()) return false;
		FileInputStream fis = null;
		try {
			nature.checkExists();
			
			fis = new FileInputStream(file);
			ProjectSettingList psl = VelteraNatureExt.loadOptions(fis);
			// A null parse result is treated as an unreadable settings file.
			if (psl== null) throw new InvalidPropertyFileException();
			// File-level entries from the imported file are dropped, so only the remaining
			// settings reach the project.
			psl.setFileSettings(new LinkedHashMap() );
			nature.setProjectSettings(psl);
		} catch (CoreException e1) {
			return false;
		} catch (IOException e1) {
			return false;
		} finally {
			// The input stream is closed whether or not parsing succeeded, and close errors are
			// ignored.
			if(fis != null)
				try { fis.close(); } catch (IOException e) {}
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
				"IscobolPropertiesImportPage1", 
				"Import Project Properties",
				IsresourceBundle.getString("sel_dst_prj_lbl"), 
				selection
		);
		page1.setWizard(this);
		addPage(page1);

		page2 = new FileSelectionWizardPage(
				"IscobolPropertiesImportPage2", 
				"Import Project Properties",
				IsresourceBundle.getString("src_propfile_lbl") + ":",
				IsresourceBundle.getString("sel_propfile_lbl"),
				new String[]{ "*.iscoboloptions", "*.*" },
				false
		);
		page2.setWizard(this);
		addPage(page2);
		// Lets Back on the file page return to the project selection.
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
