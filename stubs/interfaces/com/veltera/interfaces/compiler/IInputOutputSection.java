/* Stand-in for the vendor's compiler interface IInputOutputSection (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The input-output section.
 */
public interface IInputOutputSection {
	IToken getFirstToken();

	/**
	 * The FILE-CONTROL token, or null.
	 */
	IToken getFileControlFirstToken();

	ISelectList getSelectList();
}
