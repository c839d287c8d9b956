/* Stand-in for the vendor's compiler interface ICompilerExtension2 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Removal of generated classes before they are compiled again.
 */
public interface ICompilerExtension2 {
	void removeClasses(String directory, String className, boolean keepMain);
}
