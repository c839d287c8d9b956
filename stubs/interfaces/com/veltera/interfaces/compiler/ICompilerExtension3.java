/* Stand-in for the vendor's compiler interface ICompilerExtension3 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Notification of the programs a compilation reads besides its source.
 */
public interface ICompilerExtension3 {
	void setReferencedPccNotifier(ReferencedPccNotifier notifier);
}
