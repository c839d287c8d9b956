/* Part of the stand-in for the vendor's runtime (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.rts;

/**
 * Told of each statement of a running program before the program runs it; added with
 * Program.addListener.
 */
public interface StatementListener {

	void statement(Program program, String paragraph, int line);
}
