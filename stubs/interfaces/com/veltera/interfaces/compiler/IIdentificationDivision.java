/* Stand-in for the vendor's compiler interface IIdentificationDivision (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The identification division.
 */
public interface IIdentificationDivision {
	IToken getClassId();

	String getClassName();
}
