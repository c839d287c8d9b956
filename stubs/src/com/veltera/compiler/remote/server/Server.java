/* Stand-in for the vendor's remote compiler daemon Server (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler.remote.server;

/**
 * The remote compiler daemon, run with the path of its configuration file in a system property.
 * Serving remote compilations is not part of the stand-in.
 */
public class Server {

	public static void main(String[] args) {
		throw new UnsupportedOperationException("stand-in: remote compiler daemon");
	}
}
