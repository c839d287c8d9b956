package com.veltera.plugins.editor;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProjectSettingList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class VelteraNatureExt extends VelteraNature {
	public static final String ID = "VelteraNatureExt";
	public static final String OPTFILENAME = ".iscoboloptions"; 
	
	private IProject project;
	
	private IFile optionFile;
	private ProjectSettingList settings;
	/**
	 * Wall-clock time of the last load or save. A file whose local timestamp is newer gets
	 * reloaded.
	 */
	private long timestamp;
	/** Set while the file cannot be read, so the list held is not saved over it. */
	private boolean readFailed;
	
	public void configure() throws CoreException {
		loadOptions();
	}
	
	/**
	 * Test if the ".iscoboloptions" project options file exists. If
	 * not creates it, eventually creating also all need parent folder to reach
	 * the file
	 * 
	 * @return false if the file didn't exist and it was created, true else
	 * @throws CoreException 
	 */
	public boolean checkExists() throws CoreException {
		// Requires a prior setProject with a non-null project; otherwise optionFile is null.
		optionFile.refreshLocal(IResource.DEPTH_ZERO, null);
		if ( !optionFile.exists() ) {				
			PluginUtilities.createFile(optionFile);
			project.refreshLocal(IResource.DEPTH_ONE,null);
			return false;
		}
		return true;
	}
	
	public void loadOptions() {
		InputStream is = null;
		try {
			optionFile.refreshLocal(IResource.DEPTH_ZERO,null);
			// Reads only on first use or when the file changed on disk after the last load or
			// save.
			if ( settings == null || optionFile.getLocalTimeStamp() > timestamp ) {
				if ( settings == null ) {
					settings = new ProjectSettingList();
				}
				// A missing file leaves an empty settings list.
				if ( optionFile.exists() ) {
					is = optionFile.getContents();
					settings.load(is);
					is.close();
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
			// Keep the list for callers, but never save it over the file that failed to read.
			readFailed = true;
			return;
		} finally {
			if( is != null ) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		// Set only after a successful read, so a failed read is tried again next time.
		readFailed = false;
		timestamp = System.currentTimeMillis();
	}
	
	public static ProjectSettingList loadOptions( InputStream optionsData ) {
		try {
			ProjectSettingList pl = new ProjectSettingList();
			pl.load(optionsData);
			return pl;
		} catch (Exception e) { 
		} 
		// Any failure while reading gives null.
		return null;
	}
	
	public void saveOptions() {
		if ( settings == null || readFailed ) {
			// Nothing is written until settings were loaded or set.
			return;
		}
		try {
			// Creates the file first so modifyFile has a target.
			checkExists();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			settings.save(os);
			os.close();
			ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray()); 
			PluginUtilities.modifyFile(optionFile,is,false, false);
			is.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			return;
		}
		
		// Set after the write, so loadOptions does not re-read the file just saved.
		timestamp = System.currentTimeMillis();
	}
	
	public void deconfigure() throws CoreException {
	}
		
	/* 
	 * @see com.veltera.plugins.editor.VelteraNature#getProject()
	 */
	public IProject getProject() {
		return project;
	}
	
	/* 
	 * @see com.veltera.plugins.editor.VelteraNature#setProject(org.eclipse.core.resources.IProject)
	 */
	public void setProject(IProject project) {
		this.project = project;
		if( this.project != null ) {
			optionFile = this.project.getFile(new Path(OPTFILENAME));
		} else {
			optionFile = null;
		}
	}
	
	public ProjectSettingList getProjectSettings() {
		// Refreshes from disk first if the file changed.
		loadOptions();
		return settings;
	}
	
	public void setProjectSettings(ProjectSettingList settings) {
		this.settings = settings;
		readFailed = false;
		saveOptions();
	}
}
