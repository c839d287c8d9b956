/* Stand-in for the vendor's remote compiler interface IRemoteVariable (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * An environment variable of a remote preprocessor.
 */
public interface IRemoteVariable {
	String getName();

	String getValue();
}
