/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A thread of the debugged program.
 */
public interface IThreadObject {
	int getId();
	String getName();
	IParagraphObject[] getParStack();
}
