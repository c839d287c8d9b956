/* Stand-in for the vendor's compiler interface IPccExtension (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Programs generated for EasyDB.
 */
public interface IPccExtension {
	String[] getEasyDBProgramsNames();
}
