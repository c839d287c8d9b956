/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * Provides the contents of a listing.
 */
public interface InputStreamProvider {
}
