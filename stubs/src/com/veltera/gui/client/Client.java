/* Stand-in for the vendor's thin client com.veltera.gui.client.Client (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.gui.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The thin client: <code>Client [-hostname HOST] [-port N] [-user U -password P] [options] PROGRAM
 * [args]</code> has the application server at HOST:N run PROGRAM (see com.veltera.as.ProgramSessions),
 * shows what it writes and sends it the lines typed on standard input. The configuration files of
 * -c, -lc and -uc are not read; the other options stand alone.
 */
public class Client {

	private final ObjectOutputStream out;
	private final ObjectInputStream in;
	private final String user;
	private final char[] password;

	private Client(Socket socket, String user, char[] password) throws IOException {
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
		this.user = user;
		this.password = password;
	}

	private synchronized Object request(String command, Object... args) throws IOException, ClassNotFoundException {
		Object[] req = new Object[3 + args.length];
		req[0] = command;
		req[1] = user;
		req[2] = password;
		System.arraycopy(args, 0, req, 3, args.length);
		out.writeObject(req);
		out.flush();
		Object answer = in.readObject();
		if (answer instanceof Exception) {
			throw new IOException(((Exception)answer).getMessage());
		}
		return answer;
	}

	public static void main(String[] args) throws Exception {
		String host = "localhost";
		int port = 10999;
		String user = null;
		char[] password = null;
		List<String> program = new ArrayList<>();
		for (int k = 0; k < args.length; k++) {
			if (!program.isEmpty() || !args[k].startsWith("-")) {
				program.add(args[k]);
			} else if (args[k].equals("-hostname")) {
				host = args[++k];
			} else if (args[k].equals("-port")) {
				port = Integer.parseInt(args[++k]);
			} else if (args[k].equals("-user")) {
				user = args[++k];
			} else if (args[k].equals("-password")) {
				password = args[++k].toCharArray();
			} else if (args[k].matches("-c|-lc|-uc")) {
				k++;
			}
		}
		try (Socket socket = new Socket(host, port)) {
			Client client = new Client(socket, user, password);
			Object id = client.request("run", (Object)program.toArray(new String[program.size()]));
			Thread input = new Thread(() -> {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
					for (String line = r.readLine(); line != null; line = r.readLine()) {
						client.request("input", id, line);
					}
				} catch (Exception ex) {
					// the program has ended
				}
			});
			input.setDaemon(true);
			input.start();
			for (Object o = client.request("output", id); o != null; o = client.request("output", id)) {
				System.out.print(o);
				System.out.flush();
				if (((String)o).isEmpty()) {
					Thread.sleep(100);
				}
			}
		} catch (IOException ex) {
			System.err.println("velteRa server " + host + ":" + port + ": " + ex.getMessage());
			System.exit(1);
		}
	}
}
