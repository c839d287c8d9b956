/* Stand-in for the vendor's compiler class ErrorLimitReachedException (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

/**
 * Thrown when a compilation has reported as many severe errors as it may.
 */
public class ErrorLimitReachedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
