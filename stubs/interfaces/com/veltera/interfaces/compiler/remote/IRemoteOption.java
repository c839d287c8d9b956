/* Stand-in for the vendor's remote compiler interface IRemoteOption (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * A command line option of a remote preprocessor.
 */
public interface IRemoteOption {
	String getValue();

	/**
	 * The outcome the option applies to (listing or error), or null when it always applies.
	 */
	String getIf();
}
