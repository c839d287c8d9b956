/* Stand-in for the vendor's compiler interface IDataDivisionExtension (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The local-storage section.
 */
public interface IDataDivisionExtension {
	IDataSection getLocalStorageSection();
}
