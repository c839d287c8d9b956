/*
 * Provides a launch-configuration tab where the user enters a remote host and port. createControl
 * builds a two-column group of labelled text fields and must run before initializeFrom or isValid,
 * which read those fields directly. initializeFrom copies the stored "remotehost" and "remoteport"
 * attributes into the fields. Edits refresh the dialog, which checks them through isValid.
 * performApply writes the values back along with a fixed process factory id.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RemoteConfTab extends AbstractLaunchConfigurationTab {
    
    Text             hostTxt;    
    Text             portTxt;
    Composite        control;
    VerifyListener   mlistener = event -> updateLaunchConfigurationDialog();
    
    @Override
    public void initializeFrom(ILaunchConfiguration conf) {
        try {
            // A missing attribute falls back to "localhost" (port 9999). A CoreException is
            // ignored and leaves the fields unchanged.
            String s = conf.getAttribute("remotehost", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
            hostTxt.setText(s);
            int i = conf.getAttribute("remoteport", 9999); //$NON-NLS-1$
            // Concatenating with an empty string turns the int port into its decimal text.
            portTxt.setText(""+i); //$NON-NLS-1$
        } catch (CoreException ce) {
        }
    }

    
    @Override
    public String getMessage() {
        return IsresourceBundle.getString("configure_rc_msg"); //$NON-NLS-1$
    }

    /**
     * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
     */
    @Override
	public void performApply(ILaunchConfigurationWorkingCopy conf) {
        // performApply may be called before createControl has built the fields, so nothing is
        // written until then.
        if(hostTxt != null) {
	        conf.setAttribute("remotehost", hostTxt.getText()); //$NON-NLS-1$
	        // A non-integer port such as "abc" is stored as 10999. A missing attribute, by
	        // contrast, reads back as 9999 in initializeFrom.
	        int i = 10999;
	        try {
	            i = Integer.parseInt(portTxt.getText());
	        } catch (NumberFormatException e) {
	        }
	        conf.setAttribute("remoteport", i); //$NON-NLS-1$
	        // Written on every apply, so each saved configuration carries this process factory id.
	        conf.setAttribute("process_factory_id", "com.veltera.plugins.processFactory"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
	public Control getControl() {
        return control;
    }

    @Override
	public void createControl(Composite parent) {
        Group compositeParent = new Group(parent, SWT.NONE);
        GridLayout compositeLayout = new GridLayout();
        compositeLayout.numColumns = 2;
        compositeParent.setLayout(compositeLayout);
        
        Label fileLbl= new Label(compositeParent, SWT.NONE);
        fileLbl.setText(IsresourceBundle.getString("host_lbl")+":"); //$NON-NLS-1$ //$NON-NLS-2$
        hostTxt = new Text(compositeParent, SWT.BORDER);
        GridData d = new GridData(GridData.FILL_HORIZONTAL);
        hostTxt.setLayoutData(d);
        // Each keystroke refreshes the dialog, which re-runs isValid and updates the error
        // message.
        hostTxt.addModifyListener(event -> updateLaunchConfigurationDialog());
        
        fileLbl = new Label(compositeParent, SWT.NONE);
        
        fileLbl.setText(IsresourceBundle.getString("port_lbl")+":"); //$NON-NLS-1$ //$NON-NLS-2$
        portTxt = new Text(compositeParent, SWT.BORDER);
        d = new GridData(GridData.FILL_HORIZONTAL);
        portTxt.setLayoutData(d);
        portTxt.addModifyListener(event -> updateLaunchConfigurationDialog());
        // Kept so getControl returns this group; it returns null until createControl runs.
        control = compositeParent;
    }

    @Override
	public String getName() {
        return IsresourceBundle.getString("connect_lbl"); //$NON-NLS-1$
    }

    @Override
	public void setDefaults(ILaunchConfigurationWorkingCopy conf) {
        // A null container keeps the configuration out of any workspace project.
        conf.setContainer(null);
    }

    /**
     * Checks run host first, then port, so only the first problem is reported. Any parseable int
     * passes, e.g. "-5" or "70000".
     */
    @Override
	public boolean isValid(ILaunchConfiguration conf) {
        // Host
        if(hostTxt.getText().length() == 0) {
            setErrorMessage(IsresourceBundle.getString("host_lbl")+" "+IsresourceBundle.getString("must_be_set_msg")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;            
        }
        // Port
        if(portTxt.getText().length() == 0) {
            setErrorMessage(IsresourceBundle.getString("port_lbl")+" "+IsresourceBundle.getString("must_be_set_msg")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;            
        } else {
            try {
                Integer.parseInt(portTxt.getText());
            } catch (NumberFormatException e) {
                setErrorMessage(IsresourceBundle.getString("invalid_value_msg")+" "+IsresourceBundle.getString("port_lbl")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return false;            
            }
        }
        // Clears a message left by an earlier failed check.
        setErrorMessage(null);
        return true;
    }

    @Override
	public boolean canSave() {
        // Saving is allowed even when isValid currently reports an error.
        return true;
    }


}
