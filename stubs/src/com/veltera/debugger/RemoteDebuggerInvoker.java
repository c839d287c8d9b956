/* Stand-in for the vendor's remote debugger invoker (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.debugger.commands.Command;
import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.interfaces.debugger.IDebugTM;
import com.veltera.interfaces.debugger.IDebuggerInvokerExtension;
import com.veltera.interfaces.debugger.IDebuggerInvokerExtension2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The connection to a program run for debugging, whose DebugSession listens on a port: sends it
 * requests and hands out its responses in order. What the program writes while its streams are
 * redirected goes to the stream given to invokeRemote.
 */
public class RemoteDebuggerInvoker implements IDebuggerInvokerExtension, IDebuggerInvokerExtension2 {

	/**
	 * The connection opened last, which DebuggerInvoker talks to.
	 */
	static RemoteDebuggerInvoker current;

	private ObjectOutputStream out;
	private final BlockingQueue<Map<String, Object>> responses = new LinkedBlockingQueue<>();
	private volatile boolean running;
	private String encoding;

	/**
	 * Connects, trying attempts times half a second apart (106 when refused), and returns the
	 * program's greeting or, with waitResponse, its first stop.
	 */
	public IDebugResponse invokeRemote(String host, int port, int attempts, boolean waitResponse,
			PrintStream output) {
		Socket socket = null;
		for (int i = 1; socket == null; i++) {
			try {
				socket = new Socket(host, port);
			} catch (IOException e) {
				if (i >= attempts)
					return new DebugResponse(106, "E Connection refused: " + host + ":" + port);
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
				}
			}
		}
		try {
			out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			running = true;
			current = this;
			Thread reader = new Thread(() -> read(in, output), "debugger connection " + port);
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			return new DebugResponse(105, "E " + e.getMessage());
		}
		DebugResponse hello = (DebugResponse) getResponse();
		encoding = hello.getEncoding();
		return waitResponse ? getResponse() : hello;
	}

	@SuppressWarnings("unchecked")
	private void read(ObjectInputStream in, PrintStream output) {
		try {
			while (true) {
				Map<String, Object> m = (Map<String, Object>) in.readObject();
				if (m.containsKey("output"))
					output.println((String) m.get("output"));
				else
					responses.add(m);
			}
		} catch (IOException | ClassNotFoundException e) {
			running = false;
			responses.add(Map.of("rc", 105, "msg", "E Connection closed"));
		}
	}

	private synchronized boolean send(String... request) {
		try {
			out.writeObject(request);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public IDebugResponse getResponse() {
		try {
			return new DebugResponse(responses.take());
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Waits at most timeout seconds; null if nothing came.
	 */
	public IDebugResponse getResponse(int timeout) {
		try {
			Map<String, Object> m = responses.poll(timeout, TimeUnit.SECONDS);
			return m != null ? new DebugResponse(m) : null;
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * The command the token manager's text holds, its first word having given the number; for
	 * display (5) the variable its remaining tokens name after the options.
	 */
	public IDebugCommand parseCommand(int command, IDebugTM tm) {
		String text = ((DebugTM) tm).text;
		if (command != 5)
			return new Command(command, "text", text);
		String name = ((DebugTM) tm).rest().replaceFirst("^\\s*((-c\\s+\\S+|-\\S+)\\s+)*", "");
		return new Command(command, new VarName(new DebugTM(name)), "text", text);
	}

	public IDebugResponse processCommand(String command) {
		return process("text", command);
	}

	public IDebugResponse processCommand(IDebugCommand command) {
		return process(((Command) command).request);
	}

	private IDebugResponse process(String... request) {
		if (!running || !send(request))
			return new DebugResponse(105, "E Connection closed");
		return getResponse();
	}

	/**
	 * The program's session always matches the files of breakpoints by their names.
	 */
	public void setCheckFileOfBreakpoints(boolean check) {
	}

	public void putInput(String input) {
		send("input", input);
	}

	/**
	 * Asks the running program to stop; the command that resumed it then answers.
	 */
	public void suspend() {
		send("suspend");
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Lets the program run on without the debugger.
	 */
	public void exitDebug() {
		if (running)
			send("exit");
		running = false;
	}

	public String getRemoteEncoding() {
		return encoding;
	}
}
