/* Stand-in for the vendor's compiler interface IVariableName (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A reference to a data item.
 */
public interface IVariableName {
	String getName();

	IToken getNameToken();
}
