/*
 * Builds a tree node for the project's Java runtime. It supplies no adapters and shows a label
 * made of a resource-bundle title and the Java version of the VM selected for the project.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;

public class JavaLibrary implements IAdaptable {

    public IProject project; 
    public Object parent;

    public JavaLibrary(Object parent,IProject project) {
        this.project = project;
        this.parent = parent;
    }
    
    public Object getAdapter(Class adapter) {
        return null;
    }
 
    public String getText() {
        // Uses the VM's Java version when it implements IVMInstall2, and otherwise the VM's name.
        // With no VM, the label reads "Unknown", for example "<title> [Unknown]".
        IVMInstall vm = PluginUtilities.getJavaVM(project);
        String vmName;
        if (vm != null) {
            if (vm instanceof IVMInstall2) {
                vmName = ((IVMInstall2)vm).getJavaVersion();
            } else {
                vmName = vm.getName();
            }
        } else {
            vmName = "Unknown";
        }
        return IsresourceBundle.getString("velteraJavaRuntimePage.name") + " [" + vmName + "]";
    }

 

}
