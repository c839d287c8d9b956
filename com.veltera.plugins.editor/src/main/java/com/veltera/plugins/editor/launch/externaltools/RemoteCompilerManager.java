/*
 * Describes the remote compiler to the shared external tool manager, with messages and label from
 * the resource bundle, and stores the remote compiler's configuration file name in the plugin
 * preference store.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

/**
 * Responsible for starting/stopping external tools
 */
public class RemoteCompilerManager extends ExternalToolManager {
	
    public RemoteCompilerManager() {
    }
    
    // errors
    @Override
    public String getAlreadyStartedMessage() {
        return IsresourceBundle.getString("rc_already_started_msg"); //$NON-NLS-1$
    }
    
    @Override
    public String getNotStartedMessage() {
        return IsresourceBundle.getString("rc_not_started_msg"); //$NON-NLS-1$
    }
    
    // Actual tools ids, labels, attributes...
    @Override
    public String getId() {
        // Reuses the delegate's ID so that the manager and the launch delegate name the same
        // configuration type.
        return RemoteCompilerLaunchConfigurationDelegate.ID; 
    }
    
    @Override
    public String getLabel() {
    	return IsresourceBundle.getString("remote_compiler_lbl"); //$NON-NLS-1$
    }
    
    public String getRemoteCompilerConfigurationFile() {
    	// The delegate's launch reads this value when it adds the configuration file property to
    	// the server command.
    	return VelteraEditorPlugin.getStringFromStore("veltera.remotecompiler.conffile"); //$NON-NLS-1$
    }
    
    public void setRemoteCompilerConfigurationFile(String fileName) {
    	VelteraEditorPlugin.getDefault().getPreferenceStore().setValue(
    			"veltera.remotecompiler.conffile", fileName); //$NON-NLS-1$
    }
}
