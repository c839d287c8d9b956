package com.veltera.plugins.editor.templates;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.VarDecl;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateVariable;

public class CobolVariableResolver extends SimpleTemplateVariableResolver 
{

	/**
	 * @param type
	 */
	public CobolVariableResolver(String type) 
	{
		super(type, "Username resolver"); //$NON-NLS-1$
	}

	/**
	 * @param type
	 * @param description
	 */
	public CobolVariableResolver(String type, String description) 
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
			// An empty list falls back to "varname". This happens when the fragment declares no
			// variables or every variable is a graphic control.
			String[] variables = getVars(contextType);
			if (variables != null && variables.length > 0) 
			{
				variable.setValues(variables);
			}
			else variable.setValue("varname"); //$NON-NLS-1$
		}
		else
		{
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
	 * Get an array of variables
	 * @param contextType the Context type
	 * @return an array of variables
	 */
	private String[] getVars(AbstractCobolContextType contextType)
	{
		// The editor and getVariables() of the current fragment must be non-null, because the
		// loop reads varsDecl.length directly.
		VelteraEditor editor = contextType.getEditor();
		IsFragment currFragment = editor.getCurrFragment();
		if (currFragment == null) return null; // no program parsed at the caret: resolve falls back
		
		//Take all variable and search if are of Graphic type
		VarDecl[] varsDecl = currFragment.getVariables();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < varsDecl.length; i++) 
		{
			//Escluded gc varType
			if (varsDecl[i].getGraphicControlType() < 0)
			{
				String qualifiedName = varsDecl[i].getQualifiedName();
				// A variable with no qualified name is listed under its bare name.
				if ( qualifiedName!= null)
				{
					list.add(varsDecl[i].getName() + " of " + qualifiedName.replace(" - ", " of "));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				}
				else
				{
					list.add(varsDecl[i].getName());
				}
			}
		}
		String[] array = new String[list.size()];
		list.toArray(array);
		// The sort uses String natural order, which is case-sensitive, so upper-case names come
		// before lower-case ones.
		Arrays.sort(array);
		
		return array;
	}
	
}
