/*
 * Text-formatting action that upper-cases each string passed to formatText(). Its label and
 * tooltip come from the resource bundle, and it registers under both a command definition id and
 * an action id.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;

/***********************************************************************
 * This class implements the Action definition for "Upper case" menu.
 ***********************************************************************        
 */
public class UpperCaseAction extends FormatTextAction
{
	public static final String DEFINITION_ID = "com.veltera.plugins.editor.commands.textUpperCase";
	
  public static final String ID = "com.veltera.plugins.editor.actions.UpperCaseAction";

	public UpperCaseAction()
	{
		super(IsresourceBundle.getString("upperCaseAction.label"),
				IsresourceBundle.getString("upperCaseAction.tooltip"), null);
		setActionDefinitionId(DEFINITION_ID);
    setId(ID);
	}

	/**
	 * Returns a new array of the same length, each entry converted with String.toUpperCase() in
	 * the default locale. For example, {"move a"} gives {"MOVE A"}. Entries must be non-null.
	 */
	protected String[] formatText(String[] texts)
	{
		String[] ret = new String[texts.length];
		for (int i = 0; i < texts.length; i++)
		{
			ret[i] = texts[i].toUpperCase();
		}
		return ret;
	}

}
