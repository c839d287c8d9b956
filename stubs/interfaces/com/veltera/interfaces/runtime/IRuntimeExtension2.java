/* Stand-in for the vendor's runtime interface IRuntimeExtension2 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.runtime;

/**
 * Information about compiled programs.
 */
public interface IRuntimeExtension2 {
	String info(Class<?> programClass);
}
