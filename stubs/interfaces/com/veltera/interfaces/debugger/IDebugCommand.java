/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A command for the debugging session.
 */
public interface IDebugCommand {
	int getId();
}
