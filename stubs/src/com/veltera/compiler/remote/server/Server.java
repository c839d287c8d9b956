/* Stand-in for the vendor's remote compiler server class Server (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler.remote.server;

public class Server {
}
