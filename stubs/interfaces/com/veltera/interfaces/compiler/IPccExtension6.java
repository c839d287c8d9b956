/* Stand-in for the vendor's compiler interface IPccExtension6 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Sources holding several programs.
 */
public interface IPccExtension6 extends IPccExtension2 {
	IPccExtension6[] getPrograms();
}
