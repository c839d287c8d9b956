/* Stand-in for the vendor's compiler interface IVerb (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * One statement of the procedure division.
 */
public interface IVerb {
	IToken getKeyWord();

	/**
	 * The statement list holding this statement.
	 */
	IBlock getParent();
}
