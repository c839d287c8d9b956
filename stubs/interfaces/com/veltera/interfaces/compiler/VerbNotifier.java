/* Stand-in for the vendor's compiler interface VerbNotifier (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Told of each statement the analysis finds.
 */
public interface VerbNotifier {
	/**
	 * verb starts the statement, end is its last token and endWith the token that closed it, or
	 * null. Returning false stops the notifications.
	 */
	boolean foundVerb(IToken verb, IToken end, IToken endWith);
}
