/* Stand-in for the vendor's graphical debugger (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;

/**
 * The external debugger, started as "GraphDebugger -r host port" to attach to a program run for
 * debugging (see DebugSession). The stand-in works on its standard streams: it shows each answer
 * and where the program stopped, and sends every line it reads as a debugger command, until the
 * program ends.
 */
public class GraphDebugger {

	public static void main(String[] args) throws Exception {
		Socket socket = null;
		for (int attempt = 1; socket == null; attempt++) {
			try {
				socket = new Socket(args[1], Integer.parseInt(args[2]));
			} catch (IOException e) {
				if (attempt == 20)
					throw e;
				Thread.sleep(500);
			}
		}
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		in.readObject();
		for (int rc = show(in); rc < 103;) {
			String line = commands.readLine();
			if (line == null)
				break;
			out.writeObject(new String[] {"text", line});
			out.flush();
			rc = show(in);
		}
		socket.close();
	}

	/**
	 * Prints an answer of the program: its message and where the program is.
	 */
	@SuppressWarnings("unchecked")
	private static int show(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Map<String, Object> answer = (Map<String, Object>) in.readObject();
		System.out.println(((String) answer.get("msg")).substring(2)
				+ (answer.get("program") != null ? " at " + answer.get("program") + " line " + answer.get("line") : ""));
		return (Integer) answer.get("rc");
	}
}
