package com.veltera.plugins.editor.templates;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.IsFragment;

import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateVariable;

public class CobolParagraphResolver extends SimpleTemplateVariableResolver 
{

	/**
	 * @param type
	 */
	public CobolParagraphResolver(String type) 
	{
		super(type, "Paragraph resolver"); //$NON-NLS-1$
	}

	/**
	 * @param type
	 * @param description
	 */
	public CobolParagraphResolver(String type, String description) 
	{
		super(type, description);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.templates.SimpleTemplateVariableResolver#resolve(org.eclipse.jface.text.templates.TemplateVariable, org.eclipse.jface.text.templates.TemplateContext)
	 */
	@Override
	public void resolve(TemplateVariable variable, TemplateContext context) 
	{
		// The cast expects an AbstractCobolContextType. Any other context type throws
		// ClassCastException.
		AbstractCobolContextType contextType = (AbstractCobolContextType) context.getContextType();
		if (contextType.getShowVars())
		{
			// With showVars on, the paragraph names of the current fragment become the choices. An
			// empty or null list falls back to "procname".
			String[] paragraphs = getParagraphs(contextType);
			if (paragraphs != null && paragraphs.length > 0) 
			{
				variable.setValues(paragraphs);
				
			}
			else variable.setValue("procname"); //$NON-NLS-1$
		}
		else
		{
			// Without showVars, the variable shows its own name, for example "procedure1".
			variable.setValue(getDisplayString(variable));
		}
	}

	/**
	 * Returns if displayString
	 * @param variable
	 * @return
	 */
	protected String getDisplayString(TemplateVariable variable)
	{
		return variable.getName();
	}

	/**
	 * Get an array of paragraphs
	 * @param contextType the Context type
	 * @return an array of paragraphs
	 */
	protected String[] getParagraphs(AbstractCobolContextType contextType)
	{
		// The editor must be non-null. A null paragraph list gives an
		// empty array, which resolve turns into the fallback.
		VelteraEditor editor = contextType.getEditor();
		IsFragment currFragment = editor.getCurrFragment(); 
		if (currFragment == null) return null; // no program parsed at the caret: resolve falls back
		IsFragment[] paragraphsFrgmnts = currFragment.getParagraphs();
		
		if (null != paragraphsFrgmnts ) 
		{
			String[] nameOfFragment = new String[paragraphsFrgmnts.length];

			for (int i = 0; i < paragraphsFrgmnts.length; i++) 
			{
				nameOfFragment[i] = paragraphsFrgmnts[i].getName();				
			}
			return nameOfFragment;
		}
		else
		{
			return new String[] {};
		}
	}
}
