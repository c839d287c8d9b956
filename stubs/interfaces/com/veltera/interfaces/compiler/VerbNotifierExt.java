/* Stand-in for the vendor's compiler interface VerbNotifierExt (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Also told of each statement as an object, before its tokens are notified.
 */
public interface VerbNotifierExt extends VerbNotifier {
	boolean foundVerb(IVerb verb);
}
