/* Stand-in for the vendor's compiler interface IClass (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A type as the compiler knows it.
 */
public interface IClass {
	boolean isArray();

	IClass getComponentType();

	String getName();
}
