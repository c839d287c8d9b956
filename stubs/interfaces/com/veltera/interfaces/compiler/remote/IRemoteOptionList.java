/* Stand-in for the vendor's remote compiler interface IRemoteOptionList (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * The command line options of a remote preprocessor.
 */
public interface IRemoteOptionList {
	IRemoteOption[] getOptions();
}
