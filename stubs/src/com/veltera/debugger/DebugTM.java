/* Stand-in for the vendor's debugger token manager (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugTM;

/**
 * Splits a command or variable text into words, parentheses and commas; blanks only separate.
 */
public class DebugTM implements IDebugTM {

	final String text;
	private int pos;

	public DebugTM(String text) {
		this.text = text;
	}

	/**
	 * Returns the next token, or null at the end of the text.
	 */
	public String getToken() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		if (pos == text.length())
			return null;
		int start = pos++;
		if ("(),".indexOf(text.charAt(start)) < 0)
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
					&& "(),".indexOf(text.charAt(pos)) < 0)
				pos++;
		return text.substring(start, pos);
	}

	/**
	 * The text after the tokens read so far.
	 */
	String rest() {
		return text.substring(pos);
	}

	/**
	 * The number of the command a word names (see DebugSession.COMMANDS).
	 */
	public int getCommand(String token) {
		int id = DebugSession.commandId(token);
		if (id < 0)
			throw new IllegalArgumentException("Unknown command: " + token);
		return id;
	}
}
