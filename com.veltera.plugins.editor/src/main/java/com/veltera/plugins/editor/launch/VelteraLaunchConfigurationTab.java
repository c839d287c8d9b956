/*
 * Base for the plugin's launch tabs. It splits control creation and applying into subclass hooks.
 * If performApply arrives before the control exists, it remembers that working copy and applies it
 * right after createControlImpl runs.
 */
package com.veltera.plugins.editor.launch;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class VelteraLaunchConfigurationTab extends AbstractLaunchConfigurationTab {
	
    /**
     * Holds the latest copy passed to activated or to a performApply call with a non-null
     * argument, and getWorkingCopy returns it.
     */
    private ILaunchConfigurationWorkingCopy workingCopy;  

    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setContainer(null);
    }

    public boolean isValid(ILaunchConfiguration launchConfig) {
        return true;
    }

    public boolean canSave() {
        return true;
    }

    public void activated(ILaunchConfigurationWorkingCopy workingCopy) {
        super.activated(workingCopy);
        this.workingCopy = workingCopy;
    }
    
    public ILaunchConfigurationWorkingCopy getWorkingCopy() {
        return workingCopy;
    }       

    /**
     * A null argument leaves the remembered working copy unchanged, but it is still passed to the
     * subclass or deferred.
     */
    public final void performApply(ILaunchConfigurationWorkingCopy workingCopy) {
        if (workingCopy != null) {
            this.workingCopy = workingCopy;
        }
        if (getControl() != null) {
            performApplyImpl(workingCopy);
        } else {
            // the control does not exist yet: apply once it is created
            deferredConfig = workingCopy;
        }
    }
    
    private ILaunchConfigurationWorkingCopy deferredConfig;

    /**
     * The deferred copy is applied only after createControlImpl returns, because performApplyImpl
     * reads the widgets it creates.
     */
    public final void createControl(Composite parent) {
        setControl(createControlImpl(parent));
        if (deferredConfig != null) {
            performApplyImpl(deferredConfig);
        }
    }
    
    protected abstract void performApplyImpl(ILaunchConfigurationWorkingCopy workingCopy);

    protected abstract Control createControlImpl(Composite parent);
}
