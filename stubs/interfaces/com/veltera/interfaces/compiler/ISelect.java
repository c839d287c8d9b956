/* Stand-in for the vendor's compiler interface ISelect (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A SELECT entry.
 */
public interface ISelect {
	IToken getKeyWord();

	IToken getFileName();
}
