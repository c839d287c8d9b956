/* Stand-in for the vendor's compiler interface ICall (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A CALL statement.
 */
public interface ICall extends IVerb {
	/**
	 * The literal naming the program, or null when a data item names it.
	 */
	IToken getNameToken();

	IVariableName getNameVar();
}
