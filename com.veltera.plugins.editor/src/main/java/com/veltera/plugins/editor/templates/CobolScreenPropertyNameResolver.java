/*
 * Fills in the property-name template variable: when the context type's showVars flag is on, it
 * offers the list from getScreenProperties as choices; otherwise it sets the variable's own name
 * as its value.
 */
package com.veltera.plugins.editor.templates;

import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateVariable;

public class CobolScreenPropertyNameResolver extends SimpleTemplateVariableResolver 
{

	/**
	 * @param type
	 */
	public CobolScreenPropertyNameResolver(String type) 
	{
		super(type, "Property-name resolver"); //$NON-NLS-1$
	}

	/**
	 * @param type
	 * @param description
	 */
	public CobolScreenPropertyNameResolver(String type, String description) 
	{
		super(type, description);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.templates.SimpleTemplateVariableResolver#resolve(org.eclipse.jface.text.templates.TemplateVariable, org.eclipse.jface.text.templates.TemplateContext)
	 */
	@Override
	public void resolve(TemplateVariable variable, TemplateContext context) 
	{
		AbstractCobolContextType contextType = (AbstractCobolContextType) context.getContextType();
		if (contextType.getShowVars())
		{
			// A null screen name is passed, so the context type alone decides which properties
			// make up the list.
			String[] paragraphs = contextType.getScreenProperties(null);
			variable.setValues(paragraphs);
		}
		else
		{
			// With showVars off, the variable registered as propertyname by
			// AbstractCobolContextType resolves to the text propertyname.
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

}
