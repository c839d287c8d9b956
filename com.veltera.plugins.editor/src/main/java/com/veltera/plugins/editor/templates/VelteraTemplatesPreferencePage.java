package com.veltera.plugins.editor.templates;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

/**
 * VelteraTemplatesPreferencePage
 * 
 * Preference page that displays and manages the templates of the
 * plugin's template store, using the plugin's preference store and
 * context type registry.
 */
public class VelteraTemplatesPreferencePage extends TemplatePreferencePage implements IWorkbenchPreferencePage {

    /**
     * No-arg constructor 
     */
    public VelteraTemplatesPreferencePage() {
        // The page works on the plugin's own stores and registry, so edits made here change the
        // templates the plugin holds.
        VelteraEditorPlugin plugin = VelteraEditorPlugin.getDefault();
        setPreferenceStore(plugin.getPreferenceStore());
        setTemplateStore(plugin.getTemplateStore());
        setContextTypeRegistry(plugin.getContextTypeRegistry());
        
    }
    
    
    /**
     * Returning false hides the formatter option on the template page.
     */
    protected boolean isShowFormatterSetting() {
        return false;
    }
    
}
