package com.veltera.plugins.editor.templates;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.IsFragment;

import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateVariable;

public class CobolScreenNameResolver extends SimpleTemplateVariableResolver 
{
	/**
	 * @param type
	 */
	public CobolScreenNameResolver(String type) 
	{
		super(type, "Screen-name resolver"); //$NON-NLS-1$
	}

	/**
	 * @param type
	 * @param description
	 */
	public CobolScreenNameResolver(String type, String description) 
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
			// With showVars on, the screen names become the choices. None at all falls back to
			// "screenname".
			String[] paragraphs = getScreenNames(contextType);
			if (paragraphs != null && paragraphs.length > 0) 
			{
				variable.setValues(paragraphs);
				
			}
			else variable.setValue("screenname"); //$NON-NLS-1$
		}
		else
		{
			// Without showVars, the variable shows its own name, for example "screenname".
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
	 * Get an array of screen names, in lower case
	 * @param contextType the Context type
	 * @return an array of screen names
	 */
	protected String[] getScreenNames(AbstractCobolContextType contextType)
	{
		// The editor must be non-null. A null list yields an empty array.
		VelteraEditor editor = contextType.getEditor();
		IsFragment currFragment = editor.getCurrFragment(); 
		if (currFragment == null) return null; // no program parsed at the caret: resolve falls back
		IsFragment[] screenNamesFragmnts = currFragment.getScreenNames();
		
		if (null != screenNamesFragmnts) 
		{
			String[] nameOfFragment = new String[screenNamesFragmnts.length];

			for (int i = 0; i < screenNamesFragmnts.length; i++) 
			{
				// Names are lower-cased in the default locale, so "MAIN-SCREEN" becomes
				// "main-screen".
				nameOfFragment[i] = screenNamesFragmnts[i].getName().toLowerCase();				
			}
			return nameOfFragment;
		}
		else
		{
			return new String[] {};
		}
	}
}
