/* Stand-in for the vendor's compiler interface IPccExtension3 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Access to the identification division.
 */
public interface IPccExtension3 {
	IIdentificationDivision getIdentificationDivision();
}
