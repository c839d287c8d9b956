/* Stand-in for the vendor's compiler interface ICobolMethod (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A method of a class.
 */
public interface ICobolMethod extends IPcc {
	String getMethodName();

	/**
	 * The parameter types, or null when they are unknown.
	 */
	IClass[] getParameterTypes();

	IClass getReturnType();
}
