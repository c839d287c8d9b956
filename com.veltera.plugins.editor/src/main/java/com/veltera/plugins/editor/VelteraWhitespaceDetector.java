package com.veltera.plugins.editor;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Whitespace detector used by the COBOL scanner rules.
 */

public class VelteraWhitespaceDetector implements IWhitespaceDetector {

	 /* (non-Javadoc)
	 * @see org.eclipse.jface.text.rules.IWhitespaceDetector#isWhitespace(char)
	 */
	public boolean isWhitespace(char character) {
	    // Any Unicode whitespace counts, including tabs and line breaks.
	    return Character.isWhitespace(character);
	}
}
