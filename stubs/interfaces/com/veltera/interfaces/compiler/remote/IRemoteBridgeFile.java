/* Stand-in for the vendor's remote compiler interface IRemoteBridgeFile (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

/**
 * A generated bridge file.
 */
public interface IRemoteBridgeFile extends IRemoteFile {
	/**
	 * Where the file goes: 1 EasyDB output, 2 source folder, 3 generation root, 4 copy folder.
	 */
	int getType();
}
