/* Stand-in for the vendor's remote compiler interface IRemoteEnvironment (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * The environment of a remote preprocessor.
 */
public interface IRemoteEnvironment {
	/**
	 * True when the variables are added to the inherited environment instead of replacing it.
	 */
	boolean getAppend();

	IRemoteVariable[] getVariables();
}
