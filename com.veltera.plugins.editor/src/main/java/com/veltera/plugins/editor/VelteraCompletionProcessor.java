package com.veltera.plugins.editor;

import com.veltera.plugins.editor.templates.AbstractCobolContextType;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.swt.graphics.Image;

/**
 * VelteraCompletionProcessor
 * 
 * Content assist of the editor: proposes the templates of the procedure division context
 * (VelteraEditorPlugin.CONTEXT_TYPE_ID) from the plugin's template store.
 */
public class VelteraCompletionProcessor extends TemplateCompletionProcessor {

    private VelteraEditor editor;

    /**
     * @param editor
     *            l'editor in uso
     */
    public VelteraCompletionProcessor(VelteraEditor editor) {
        this.editor = editor;
    }

    /**
     * Proposes nothing while content assist is disabled in the preferences.
     */
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        if (!VelteraEditorPlugin.getBooleanFromStore("veltera.contentassist.enabled")) {
            return new ICompletionProposal[0];
        }
        return super.computeCompletionProposals(viewer, offset);
    }

    protected Template[] getTemplates(String contextTypeId) {
        return VelteraEditorPlugin.getDefault().getTemplateStore().getTemplates(contextTypeId);
    }

    /**
     * The context type is shared: it is pointed at this editor, and templates applied from here
     * offer the names of the program for their variables.
     */
    protected TemplateContextType getContextType(ITextViewer viewer, IRegion region) {
        AbstractCobolContextType contextType = getCobolContextType();
        contextType.setEditor(editor);
        contextType.setShowVars(true);
        return contextType;
    }

    protected Image getImage(Template template) {
        return null;
    }

    /**
     * Releases the editor from the shared context type, if it still points at it.
     */
    public void dispose() {
        AbstractCobolContextType contextType = getCobolContextType();
        if (contextType.getEditor() == editor) {
            contextType.setEditor(null);
        }
    }

    private static AbstractCobolContextType getCobolContextType() {
        return (AbstractCobolContextType) VelteraEditorPlugin.getDefault().getContextTypeRegistry()
                .getContextType(VelteraEditorPlugin.CONTEXT_TYPE_ID);
    }
}
