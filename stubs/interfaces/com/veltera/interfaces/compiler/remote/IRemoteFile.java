/* Stand-in for the vendor's remote compiler interface IRemoteFile (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * A file sent back by the remote compiler.
 */
public interface IRemoteFile {
	String getPath();

	byte[] getContent();
}
