/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * Finds the source files a listing reads.
 */
public interface IFileLoader {
	String getAbsolutePath(String filename);
}
