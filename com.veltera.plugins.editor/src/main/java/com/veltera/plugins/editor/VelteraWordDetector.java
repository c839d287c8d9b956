package com.veltera.plugins.editor;

import org.eclipse.jface.text.rules.IWordDetector;

public class VelteraWordDetector implements IWordDetector {

	/**
	 * Returns whether this character can be part of a valid COBOL word.
	 *
	 * @param character the character to be tested
	 * @return true if it is part of a valid word, false otherwise
	 */
	public static boolean IsWordPart(char character) {
		// A hyphen may occur inside a word, so WORKING-STORAGE scans as one word.
		return Character.isJavaIdentifierPart(character) || character == '-';
	}

	/**
	 * Returns whether this character can appear as the first character in a valid word.
	 *
	 * @param character the character to be tested
	 * @return true if it is the first character of a valid word, false otherwise
	 */
	public static boolean IsWordStart(char character) {
		// Digits may start a word, so a level number such as 01 reads as a word.
		return Character.isJavaIdentifierStart(character) || Character.isDigit(character);
	}
    
	public boolean isWordPart(char character) {
		return IsWordPart(character);
	}
    
	public boolean isWordStart(char character) {
		return IsWordStart(character);
	}
}
