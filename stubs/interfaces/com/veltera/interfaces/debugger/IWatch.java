/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A monitored variable and its value.
 */
public interface IWatch {
	String getClassname();
	String getFullName();
	String getPropName();
	String getEnvProperty();
	String getValue();
}
