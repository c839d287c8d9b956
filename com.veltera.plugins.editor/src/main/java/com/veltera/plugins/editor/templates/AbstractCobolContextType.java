package com.veltera.plugins.editor.templates;

import com.veltera.plugins.editor.VelteraEditor;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * This is the template context for COBOL. Resolvers read the editor and showVars from it, and
 * subclasses supply the screen properties.
 */
public abstract class AbstractCobolContextType extends TemplateContextType 
{

	private VelteraEditor editor;		//Editor with focus
	/**
	 * When showVars is false, resolvers set each variable to its own name instead of offering
	 * choices.
	 */
	private boolean showVars;			//If true, I show the global variables (i.e. the Template View)
										//otherwise I set only the original value of the variable

	public AbstractCobolContextType() 
	{
		// Resolvers are registered in the constructor, so every instance carries the same set.
		addGlobalResolvers();
	}

	/**
	 * Set the value of the variable showVars
	 */
	public void setShowVars (boolean b)
	{
		showVars = b;
	}
	
	/**
	 * Returns the value of the variable showVars
	 */
	public boolean getShowVars()
	{
		return showVars;
	}
	
	void addGlobalResolvers()
	{
		//Init the templates used
		addResolver(new GlobalTemplateVariables.Cursor());
		addResolver(new GlobalTemplateVariables.WordSelection());
		addResolver(new GlobalTemplateVariables.LineSelection());
		addResolver(new GlobalTemplateVariables.Dollar());
		addResolver(new GlobalTemplateVariables.Date());
		addResolver(new GlobalTemplateVariables.Year());
		addResolver(new GlobalTemplateVariables.Time());
		addResolver(new GlobalTemplateVariables.User());
		// This registers identifier1 to identifier10 and procedure1 to procedure5. A template
		// naming identifier11 or procedure6 is not resolved here.
		for (int i = 1; i <= 10; i++)
		{
			addResolver(new CobolVariableResolver("identifier" + i)); //$NON-NLS-1$
		}
		for (int i = 1; i <= 5; i++)
		{
			addResolver(new CobolParagraphResolver("procedure" + i)); //$NON-NLS-1$
		}
		addResolver(new CobolScreenNameResolver("screenname")); //$NON-NLS-1$
		addResolver(new CobolScreenPropertyNameResolver("propertyname")); //$NON-NLS-1$
	}
	
	/**
	 * Set the editor that has the focus when the template is applied 
	 */
	public void setEditor(VelteraEditor _editor)
	{
		this.editor = _editor;
	}
	
	/** 
	 * Returns the editor that has the focus when the template is applied. 
	 */
	public VelteraEditor getEditor()
	{
		return editor;
	}

	/**
	 * Return al properties of the screen 
	 * @param screenName the name of the screen
	 * @return a String array with the properties
	 */
	public abstract String[] getScreenProperties(String screenName); 
}
