/* Stand-in for the vendor's compiler interface ThreadLocal (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A data item that may live in thread-local storage.
 */
public interface ThreadLocal {
	boolean isThreadLocal();
}
