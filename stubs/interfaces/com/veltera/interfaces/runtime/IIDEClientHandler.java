/* Stand-in for the vendor's runtime interface IIDEClientHandler (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.runtime;

import java.io.IOException;

/**
 * A connection to an application server for the IDE.
 */
public interface IIDEClientHandler {
	void setHelper(IIDEClientHelper helper);

	void connect(String hostName, int portNumber) throws IOException;

	IIDESettings getServerConfiguration() throws IOException;

	/**
	 * Asks the helper for new settings and sends them to the server.
	 */
	void setServerConfiguration() throws IOException;

	String[] getVelteraLibraryFiles() throws IOException;

	boolean[] needsToBeCompiled(String[] classFiles, long[] timestamps) throws IOException;

	/**
	 * Removes the class files from the server; returns a message to log, or null.
	 */
	String clean(String[] classFiles) throws IOException;

	String[] list(String path, boolean directories, String[] extensions) throws IOException;
}
