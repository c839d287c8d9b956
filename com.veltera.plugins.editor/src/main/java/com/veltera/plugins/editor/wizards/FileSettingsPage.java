/*
 * Edits per-file settings through a ResourceSettingsPanel, as a property page that can also act as
 * a wizard page. The project property "veltera.checkfileopt" decides whether file options apply.
 * If they do not, the panel is disabled with a warning and OK stores nothing. Restore Defaults
 * removes the file's persistent properties but keeps the old SettingList, so Cancel can write it
 * back. OK writes the panel's options unless defaults were restored, saves the project options and
 * refreshes the navigator. The panel is created in createContents, so the perform methods require
 * that call first.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.SettingList;
import com.veltera.plugins.editor.views.IVelteraNavigator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * This is the property page for setting file settings.
 * It is usually shown by opening the properties dialog for a file.
 */
public class FileSettingsPage extends PropertyPage implements IWizardPage
{
    private ResourceSettingsPanel panel;
    /**
     * Mirrors the last setValid call and is what isPageComplete reports.
     */
    private boolean valid = true;
    private IWizard wizard;
    private IWizardPage prevPage;
    private IWizardPage nextPage;

	/**
	 * fileSettings is the snapshot taken by performDefaults for a later cancel. useFileOpts is
	 * decided once in createContents.
	 */
	private SettingList fileSettings;
	private boolean useFileOpts;

    /**
     * Always false, so a wizard can never move forward from this page.
     */
    public boolean canFlipToNextPage()
    {
        return false;
    }

	public String getName()
    {
        return("");
    }

	public boolean isPageComplete()
    {
        return(valid);
    }

	public Control createContents (Composite parent)
    {
        setTitle("File Settings");
        Composite comp = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 3;
        comp.setLayout(gl);

        // The element is cast straight to IFile, so any non-file element throws ClassCastException
        // here.
        IFile resource = (IFile) getElement();
        panel = new ResourceSettingsPanel(comp, SWT.NONE, resource, false);
        GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
        			| GridData.FILL_BOTH);
        gd.horizontalSpan = 3;
        gd.widthHint = 800;
        panel.setLayoutData(gd);
        panel.setPreferencePage(this);
        if (resource != null) {
        	String property = PluginUtilities.getPersistentProperty(
        			resource.getProject(), "Default",
        			"veltera.checkfileopt");
            // Null or the marker value disables file options, and any other stored value enables
            // them. For example, a missing property gives false.
            useFileOpts = property != null && !property.equals(
            		"___veltera.option.false");
        } else {
        	// Without an element there is no project to ask, so file options are treated as in
        	// use.
        	useFileOpts = true;
        }
        if (!useFileOpts) {
        	panel.disableAll();
        	setMessage(IsresourceBundle.getString("specific_file_opts_ignored"), WARNING);
        }
        return(comp);
    }

	@Override
	public void setValid(boolean state)
    {
        super.setValid(state);
        valid = state;
    }

	@Override
	public boolean isValid()
    {
		// Before createContents there is no panel to check, so the page counts as valid.
		if (panel == null)
		{
			return(true);
		}
		return(validate(panel) == null);
    }

    private String validate(ResourceSettingsPanel panel)
    {
    	String errmsg = null;
        if (errmsg == null)
        {
            errmsg = panel.validate();
        }
        // Set even when null, so an earlier message is cleared once the panel validates.
        setErrorMessage(errmsg);
        return(errmsg);
    }
    
	@Override
	public boolean performOk() {
		if (useFileOpts) {
			return performOk((IResource)getElement());
		}
		// With file options ignored, nothing is written and the base class handles OK.
		return super.performOk();
	}
	
	@Override
	public boolean performCancel() {
		if (useFileOpts) {
			// Puts the snapshot back only if Restore Defaults ran during this dialog, since that
			// call already removed the file's properties.
			if (panel.isRestoredDefaults() && fileSettings != null) {
				PluginUtilities.putSettingList(
						fileSettings, ((IFile)getElement()).getProject());
			}
		}
		return super.performCancel();
	}

	public boolean performOk(IResource resource) {
		// After Restore Defaults the properties are already removed, so only the project options
		// are saved. The flag is then reset so a later OK writes options again.
		if (!panel.isRestoredDefaults()) {
			panel.setOptionsAsPersistent(resource, false);
		}
		PluginUtilities.saveProjectOptions(resource.getProject());
		panel.setRestoredDefaults(false);
		
		IVelteraNavigator fileNavigator = PluginUtilities.findFileNavigator();
		// The navigator may not be open, in which case no refresh happens.
		if (fileNavigator != null) {
			fileNavigator.refresh(resource);
		}
		return true;
	}

	@Override
	protected void performDefaults() {
		if (useFileOpts) {
			IFile resource = (IFile)getElement();
			// The current settings are taken before the properties are removed, so performCancel
			// can restore them.
			fileSettings = PluginUtilities.getSettingList(resource, false);
			PluginUtilities.removePersistentProperties(resource);
			panel.restoreProjectDefaults();
			panel.setRestoredDefaults(true);
		}
	}

	public ResourceSettingsPanel getPanel()
    {
        return(panel);
    }

    public void setNextPage(IWizardPage nextPage)
    {
        this.nextPage = nextPage;
    }

	public IWizardPage getNextPage()
    {
        return(nextPage);
    }

	public IWizardPage getPreviousPage()
    {
        return(prevPage);
    }

	public IWizard getWizard()
    {
        return(wizard);
    }

	@Override
 	public void setPreviousPage(IWizardPage prevPage)
    {
        this.prevPage = prevPage;
    }

	@Override
   public void setWizard(IWizard wizard)
    {
        this.wizard = wizard;
    }
}
