/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A statement line of the debug information.
 */
public interface IDebugLine {
	int getLineNumber();
	int getFileIndex();
}
