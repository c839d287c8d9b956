/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A variable value as the debugger shows it.
 */
public interface IVarValue {
	String getTextValue();
	String getHexDump();
	int getType();
	int getOccurs();
}
