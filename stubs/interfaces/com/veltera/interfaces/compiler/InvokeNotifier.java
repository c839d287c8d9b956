/* Stand-in for the vendor's compiler interface InvokeNotifier (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Told of the method invocations the analysis finds.
 */
public interface InvokeNotifier {
}
