/* Stand-in for the vendor's remote compiler interface IRemotePreProcessor (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

import java.io.File;

/**
 * A preprocessor run by the remote compiler.
 */
public interface IRemotePreProcessor {
	String getName();

	File getExecutable();

	String getOutputFileExtension();

	String getListingFileExtension();

	String getErrorFileExtension();

	IRemoteOptionList getOptionList();

	IRemoteEnvironment getEnvironment();
}
