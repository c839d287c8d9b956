package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;

/**
 * Tree node for the velteRa library entry; it offers no adapters.
 */
public class VelteraLibrary implements IAdaptable {

    public IProject project; 
    public Object parent;

    public VelteraLibrary(Object parent,IProject project) {
        this.project = project;
        this.parent = parent;
    }
    
    public Object getAdapter(Class adapter) {
        return null;
    }
 
    /**
     * The label shows the build number for the project, e.g. build 1234 gives "velteRa Library
     * [1234]".
     */
    public String getText() {
        String buildNumber = Factory.getVelteraBuildNumber(project);
    	return "velteRa Library [" + buildNumber + "]";
    }

 

}
