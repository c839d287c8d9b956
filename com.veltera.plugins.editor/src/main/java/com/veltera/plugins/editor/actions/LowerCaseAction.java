/*
 * Lower-cases every selected block of the editor through the FormatTextAction machinery, with
 * label and tooltip read from the resource bundle and no image.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;

public class LowerCaseAction extends FormatTextAction {

	public final static String ID = "com.veltera.plugins.editor.actions.LowerCaseAction";
	public final static String DEFINITION_ID = "com.veltera.plugins.editor.commands.textLowerCase";

	public LowerCaseAction() 
	{
		super(IsresourceBundle.getString("lowerCaseAction.label"),
				IsresourceBundle.getString("lowerCaseAction.tooltip") , null);
		setActionDefinitionId(DEFINITION_ID);
		setId(ID);
	}
	
	@Override
	protected String[] formatText(String text[]) {
		// Same length as the input, so each non-empty selected block gets its own replacement.
		String[] ret = new String[text.length];
		for (int i = 0 ; i < text.length ; i++)
		{
			ret[i] = text[i].toLowerCase();
		}
		return ret;
	}
}
