/* Stand-in for the vendor's WebDirect launcher com.veltera.webdirectlauncher.JettyLauncher (com.veltera.plugins.webdirectlauncher). */
package com.veltera.webdirectlauncher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.veltera.rts.Program;

/**
 * <code>JettyLauncher PORT PROJECT RESOURCES CSS [args]</code>: serves the programs on the class
 * path over HTTP on loopback. A GET of <code>/zk?PROGRAM=name</code> runs that program through the
 * stand-in runtime and answers with what it displayed, as a plain HTML page. The project, resources
 * and css folders and the program arguments are not used by the stand-in.
 */
public class JettyLauncher {

	public static void main(String[] args) throws Exception {
		com.veltera.debugger.DebugSession.start();
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					String request = reader.readLine();
					// the headers are read to the blank line, so that closing the socket does not reset it
					for (String line = request; line != null && !line.isEmpty(); line = reader.readLine()) {
					}
					String[] parts = request == null ? new String[0] : request.split(" ");
					String status = "404 Not Found";
					String body = "Not found";
					if (parts.length > 1 && parts[1].startsWith("/zk?PROGRAM=")) {
						String name = URLDecoder.decode(parts[1].substring("/zk?PROGRAM=".length()).split("&")[0], StandardCharsets.UTF_8);
						try {
							body = run(name);
							status = "200 OK";
						} catch (ReflectiveOperationException ex) {
							body = "Program not found: " + name;
						}
					}
					String page = "<html><body><pre>" + body.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
					byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(bytes);
				}
			}
		}
	}

	/**
	 * Runs the program with its standard output caught, which the page shows.
	 */
	private static String run(String name) throws Exception {
		Program program = new Program(Class.forName(name));
		PrintStream console = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			program.run();
		} finally {
			System.setOut(console);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}
}
