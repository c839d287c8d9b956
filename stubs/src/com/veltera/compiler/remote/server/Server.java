/* Stand-in for the vendor's remote compiler daemon Server (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler.remote.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The remote compiler daemon: reads its configuration file (a remoteCompiler element, see
 * RemoteCompilerConfig), whose path a system property ending in ".remotecompiler.conf" gives,
 * listens on the loopback address at its portNumber and compiles the sources that
 * RemoteCompilerClient sends, one connection each, in a new folder under its outputFolder (or the
 * temporary folder): it runs the preprocessors named, then, when asked to compile, the compiler
 * and javac, and sends back the files and messages. A preprocessor runs in that folder as
 * <code>executable options... source translated</code>, translated being the source name with its
 * outputFileExt.
 */
public class Server {

	public static void main(String[] args) throws Exception {
		try {
			Class.forName("com.veltera.interfaces.compiler.ICompiler");
		} catch (ClassNotFoundException ex) {
			// the compiler's interfaces are in the jar beside this one
			File jar = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			URL[] urls = {new File(jar.getParentFile(), "isinterface.jar").toURI().toURL(), jar.toURI().toURL()};
			new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()).loadClass(Server.class.getName())
				.getMethod("main", String[].class).invoke(null, (Object)args);
			return;
		}
		Daemon.main(args);
	}
}
