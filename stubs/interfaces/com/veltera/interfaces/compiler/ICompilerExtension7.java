/* Stand-in for the vendor's compiler interface ICompilerExtension7 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Options the compiler turns on by itself.
 */
public interface ICompilerExtension7 {
	boolean optionIsImplicit(String option);
}
