/* Stand-in for the vendor's debugger token manager (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugTM;

import java.util.StringTokenizer;

/**
 * Splits a command or variable text into words, parentheses and commas; blanks only separate.
 */
public class DebugTM implements IDebugTM {

	private final StringTokenizer tokens;

	public DebugTM(String text) {
		tokens = new StringTokenizer(text, " \t(),", true);
	}

	/**
	 * Returns the next token, or null at the end of the text.
	 */
	public String getToken() {
		while (tokens.hasMoreTokens()) {
			String t = tokens.nextToken();
			if (!t.isBlank())
				return t;
		}
		return null;
	}

	public int getCommand(String token) {
		throw new UnsupportedOperationException("stand-in: debugger command language");
	}
}
