/* Stand-in for the vendor's compiler interface IDataSection (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A section of data items.
 */
public interface IDataSection {
	IToken getFirstToken();

	IToken getLastToken();

	IVariableDeclarationList getVariableDeclarationList();
}
