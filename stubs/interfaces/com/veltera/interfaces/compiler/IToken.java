/* Stand-in for the vendor's compiler interface IToken (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.util.Hashtable;

/**
 * One token of a source line.
 */
public interface IToken {
	/**
	 * The token number: a character code, a reserved word number or one of the lexical category
	 * numbers from 10000.
	 */
	int getToknum();

	/**
	 * The word, upper-cased for COBOL words.
	 */
	String getWord();

	/**
	 * The word as written in the source.
	 */
	String getOriginalWord();

	/**
	 * The column of the token in its line, from 0.
	 */
	int getOffset();

	/**
	 * The line of the token in its file, from 1.
	 */
	int getFLN();

	String getFileName();

	/**
	 * The index of the token's file among the files read for the source, 0 for the source itself.
	 */
	int getFileIndex();

	/**
	 * Stores the word in keywords.
	 */
	void putKeyword(Hashtable keywords);
}
