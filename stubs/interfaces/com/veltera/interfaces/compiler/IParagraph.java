/* Stand-in for the vendor's compiler interface IParagraph (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A paragraph or section header.
 */
public interface IParagraph {
	IToken getNameToken();
}
