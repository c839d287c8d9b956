/* Stand-in for the vendor's compiler interface ISection (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A section of the procedure division.
 */
public interface ISection {
	String getName();
}
