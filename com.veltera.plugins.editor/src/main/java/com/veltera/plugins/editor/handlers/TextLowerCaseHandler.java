/*
 * Turns every line of the given text into lower case, returning a new array of equal length.
 */
package com.veltera.plugins.editor.handlers;

public class TextLowerCaseHandler extends FormatTextHandler {

	protected String[] formatText(String[] text) {
		String[] ret = new String[text.length];
		for (int i =0; i < text.length; i++) {
			ret[i] = text[i].toLowerCase();
		}
		return ret;
	}

}
