/* Stand-in for the vendor's compiler interface IDataDivisionExtension2 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The thread-local-storage section.
 */
public interface IDataDivisionExtension2 {
	IDataSection getThreadLocalStorageSection();
}
