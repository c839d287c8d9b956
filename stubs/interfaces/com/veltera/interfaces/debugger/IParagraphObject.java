/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A paragraph on a thread's stack.
 */
public interface IParagraphObject {
	String getName();
	String getProgName();
	String getMethodName();
	String getFile();
	int getLine();
	boolean isDeclaratives();
}
