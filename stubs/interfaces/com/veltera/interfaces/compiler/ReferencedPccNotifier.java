/* Stand-in for the vendor's compiler interface ReferencedPccNotifier (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Told of each other program a compilation reads.
 */
public interface ReferencedPccNotifier {
	/**
	 * The output directory for the program, ending with a separator, or null for the default one.
	 */
	String getOutputDirectory(IPcc pcc);
}
