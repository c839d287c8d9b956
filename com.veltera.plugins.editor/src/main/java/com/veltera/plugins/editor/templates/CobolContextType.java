package com.veltera.plugins.editor.templates;

import com.veltera.plugins.editor.util.intf.Factory;

import java.util.Set;
import java.util.TreeSet;

/**
 * The template context of the procedure division (id "com.veltera.plugins.editor.procDivision").
 * The screen properties it offers are the GUI words of the compiler of the editor's project.
 */
public class CobolContextType extends AbstractCobolContextType 
{

	/**
	 * Every screen takes the same GUI words, so the screen name does not narrow the list.
	 * 
	 * @return the GUI words in lower case and in alphabetical order
	 */
	public String[] getScreenProperties(String screenName) 
	{
		Set<String> guiwords = new TreeSet<String>(Factory.getCompilerTokens(getEditor().getProject()).guiwords);
		String[] properties = new String[guiwords.size()];
		int i = 0;
		for (String word : guiwords) 
		{
			properties[i++] = word.toLowerCase();
		}
		return properties;
	}
}
