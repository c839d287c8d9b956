/*
 * Describes the load balancer to the shared external tool manager: its messages and label come
 * from the resource bundle, its id is a fixed configuration type name, and its JVM arguments are
 * found under a fixed preference key. It also reads and writes two load balancer settings, a
 * reuse-address flag and a property file name, in the plugin preference store, so a value set here
 * is what the matching getter returns afterwards.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

/**
 * Responsible for starting/stopping external tools
 */
public class LoadBalancerManager extends ExternalToolManager {
	
    public LoadBalancerManager() {
    }

    // errors
    @Override
    public String getAlreadyStartedMessage() {
        return IsresourceBundle.getString("lb_already_started_msg"); //$NON-NLS-1$
    }

    @Override
    public String getNotStartedMessage() {
        return IsresourceBundle.getString("lb_not_started_msg"); //$NON-NLS-1$
    }
    
    // Actual tools ids, labels, attributes...
    @Override
    public String getId() {
        return "LoadBalancerConfigurationType"; //$NON-NLS-1$
    }
    
    @Override
    public String getLabel() {
    	return IsresourceBundle.getString("load_balancer_lbl"); //$NON-NLS-1$
    }
    
    @Override
    public String getJvmArgumentsPreferenceKey() {
    	return "veltera.balancer.jvmargs"; //$NON-NLS-1$
    }
    
    public boolean getReuseAddress() {
    	// Uses the same key as setReuseAddress; changing one key without the other breaks that
    	// round trip.
    	return VelteraEditorPlugin.getBooleanFromStore("veltera.balancer.reuseaddr"); //$NON-NLS-1$
    }
    
    public void setReuseAddress(boolean reuse) {
    	VelteraEditorPlugin.getDefault().getPreferenceStore().setValue(
    			"veltera.balancer.reuseaddr", reuse); //$NON-NLS-1$
    }
    
    public String getLoadBalancerPropertyFile() {
    	return VelteraEditorPlugin.getStringFromStore("veltera.balancer.propfile"); //$NON-NLS-1$
    }
    
    public void setLoadBalancerPropertyFile(String fileName) {
    	VelteraEditorPlugin.getDefault().getPreferenceStore().setValue(
    			"veltera.balancer.propfile", fileName); //$NON-NLS-1$
    }
}
