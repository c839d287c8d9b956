/* Stand-in for the vendor's debuggable-program type (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

/**
 * Implemented by the classes of programs compiled with debug information.
 */
public interface VelteraDebugger {
}
