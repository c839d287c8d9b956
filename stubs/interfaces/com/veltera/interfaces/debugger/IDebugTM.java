/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * Splits a command or variable text into tokens.
 */
public interface IDebugTM {
	String getToken();
	int getCommand(String token);
}
