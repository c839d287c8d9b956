/* Stand-in for the vendor's remote compiler interface IRemoteUnitOutput (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * The further files a remote compilation of a unit produced.
 */
public interface IRemoteUnitOutput {
	IRemoteFile[] getJavaFiles();

	IRemoteBridgeFile[] getBridgeFiles();
}
