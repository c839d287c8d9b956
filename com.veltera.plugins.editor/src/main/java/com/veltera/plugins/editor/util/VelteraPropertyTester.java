/*
 * Answers Eclipse property-test expressions for files, debug threads and projects, choosing a
 * branch by property name and receiver type. Most branches compare expectedValue with a computed
 * value through PluginUtilities.equals. The folder checks walk up the file's parent containers
 * looking for the project's configured folder, and they answer FALSE for projects without the
 * nature and on any exception.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.debug.VelteraThread;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class VelteraPropertyTester extends PropertyTester {
    
    public VelteraPropertyTester() {
    }
    

    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
    	if (property.equals("insourcefolder") && receiver instanceof IFile) {
    		// The folder tests return Boolean objects so they can be compared with expectedValue
    		// as objects.
    		return PluginUtilities.equals(expectedValue,isInSourceFolder((IFile) receiver));
    	}
    	else if (property.equals("inefdfolder") && receiver instanceof IFile) {
    		return PluginUtilities.equals(expectedValue,isInEFDFolder((IFile) receiver));
    	}
    	else if (property.equals("fileExtension") && receiver instanceof IFile) {
    		return PluginUtilities.equals(expectedValue,((IFile) receiver).getFileExtension());
    	}
    	else if (property.equals("isCurrentThread") && receiver instanceof VelteraThread) {
    		return PluginUtilities.equals(expectedValue,Boolean.valueOf(((VelteraThread) receiver).isCurrentThread()));
    	}
    	else if (property.equals("EISLaunchable") && receiver instanceof IProject) {
    		try {
				// Ignores expectedValue: the project is launchable when EIS is enabled and an HTML
				// folder is found. A CoreException gives false.
				return PluginUtilities.isEISEnabled() && PluginUtilities.getHtmlFolder((IProject)receiver) != null;
			} catch (CoreException e) {
			}
			return false;
    	}
    	else if (property.equals("inoutputfolder") && receiver instanceof IFile) {
    		return PluginUtilities.equals(expectedValue,isInOutputFolder((IFile) receiver));
    	}
    	// Reached for unknown property names, and for a known name with the wrong receiver type.
    	return false;
	}

    /**
     * True when any ancestor folder of the file is the configured source folder. Projects without
     * the velteRa nature, and any exception, give FALSE.
     */
    private Boolean isInSourceFolder(IFile f) { 
    	try {
    		IProject project = f.getProject();
    		// The check only applies to projects with the editor nature; getNature returns null
    		// when that nature is missing, and the result is then FALSE.
    		if (project != null && project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
    			// Reads the source folder name from the project's persistent "Default" settings
    			// before resolving the folder.
    			String sourcedir = PluginUtilities.getPersistentProperty(project, "Default", "sourcedir");
    			IContainer folder = PluginUtilities.getSourceFolder(project,sourcedir);
    			IContainer parent = f.getParent();
    			while (parent != null) {
    				if (parent.equals(folder)) return Boolean.TRUE;
    				parent = parent.getParent();
    			}
    			return Boolean.FALSE;
    		}
    	}
    	catch (Exception ex) {
    	}
		return Boolean.FALSE;  	
    }
    
    /**
     * Works like the source-folder check, but uses the EFD folder and answers FALSE when that
     * folder is missing or does not exist.
     */
    private Boolean isInEFDFolder(IFile f) { 
    	try {
    		IProject project = f.getProject();
    		if (project != null && project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
    			IContainer folder = PluginUtilities.getEFDFolder(project);
    			if (folder == null || !folder.exists()) return Boolean.FALSE;
    			IContainer parent = f.getParent();
    			while (parent != null) {
    				if (parent.equals(folder)) return Boolean.TRUE;
    				parent = parent.getParent();
    			}
    			return Boolean.FALSE;
    		}
    	}
    	catch (Exception ex) {
    	}
		return Boolean.FALSE;  	
    }
    
    private Boolean isInOutputFolder(IFile f) {
    	try {
    		IProject project = f.getProject();
    		if (project != null && project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
    			String mode = PluginUtilities.getCurrentSettingMode(project);
    			// Resolves the output folder for the project's current setting mode, then checks
    			// it the same way as the EFD folder.
    			IContainer folder = (IContainer)PluginUtilities.getOutputFolder(project,mode,false);
    			if (folder == null || !folder.exists()) return Boolean.FALSE;
    			IContainer parent = f.getParent();
    			while (parent != null) {
    				if (parent.equals(folder)) return Boolean.TRUE;
    				parent = parent.getParent();
    			}
    			return Boolean.FALSE;
    		}
    	}
    	catch (Exception ex) {
    	}
		return Boolean.FALSE;  	
    }
}
