/* Stand-in for the vendor's compiler interface ISpecialNames (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The SPECIAL-NAMES paragraph.
 */
public interface ISpecialNames {
	IToken getFirstToken();
}
