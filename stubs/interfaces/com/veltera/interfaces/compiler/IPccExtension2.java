/* Stand-in for the vendor's compiler interface IPccExtension2 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The generated file and the other programs a compilation read.
 */
public interface IPccExtension2 {
	/**
	 * The Java file generated for the source.
	 */
	String getProgName();

	IPcc[] getReferencedPccs();
}
