/* Stand-in for the vendor's remote compiler interface IRemoteOutput (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * The outcome of a remote compilation.
 */
public interface IRemoteOutput {
	int getExitCode();

	String getStdOut();

	String getStdErr();

	IRemotePreProcessorFileOutput[] getPreProcessorFilesOutput();
}
