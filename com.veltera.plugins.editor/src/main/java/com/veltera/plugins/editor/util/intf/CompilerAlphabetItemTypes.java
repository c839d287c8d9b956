package com.veltera.plugins.editor.util.intf;

/**
 * Compiler alphabet constants.
 *
 */
public interface CompilerAlphabetItemTypes {

	/**
	 * A single mnemonic name or literal.
	 */
	int SINGLE = 0;
	/**
	 * The alphabet elements in this set are grouped together in the same internal 
	 * representation.  
	 */
	int ALSO = 1;
	/**
	 * Contiguous characters between the first and last element of this set are 
	 * grouped together in the same internal representation.
	 */
	int THROUGH = 2;
	
}
