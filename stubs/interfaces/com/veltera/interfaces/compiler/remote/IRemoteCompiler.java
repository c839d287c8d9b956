/* Stand-in for the vendor's remote compiler interface IRemoteCompiler (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * The configuration of a remote compiler: its daemon and the preprocessors it runs.
 */
public interface IRemoteCompiler {
	String getHostName();

	int getPortNumber();

	String getOutputFolder();

	String getDeploymentFolder();

	boolean getCleanOutputFolderWhenExit();

	IRemotePreProcessor[] getPreProcessors();
}
