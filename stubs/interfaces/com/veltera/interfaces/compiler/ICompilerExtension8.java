/* Stand-in for the vendor's compiler interface ICompilerExtension8 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.util.Map;

/**
 * Options the compiler turns on by itself, with the options that trigger each.
 */
public interface ICompilerExtension8 {
	Map<String, String[]> getImplicitOptions();
}
