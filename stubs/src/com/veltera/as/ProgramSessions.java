/* Part of the stand-in for the vendor's application server (com.veltera.plugins.libraries, libs/veltera.jar): thin-client programs. */
package com.veltera.as;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The programs the application server runs for thin clients (com.veltera.gui.client.Client), each
 * in a JVM of its own started in the server's working directory, on the server's class path and
 * that directory: {"run", user, password, {program, arguments...}} starts one and answers its
 * number; {"output", user, password, number} answers what it wrote since, "" when nothing, null
 * once it has ended; {"input", user, password, number, line} gives it a line of input.
 */
public class ProgramSessions {

	private static final Map<Integer, Process> processes = new ConcurrentHashMap<>();
	private static final AtomicInteger count = new AtomicInteger();

	public static Object answer(Object[] req) throws IOException {
		switch ((String)req[0]) {
		case "run":
			List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + ".", "com.veltera.invoke.Isrun"));
			cmd.addAll(Arrays.asList((String[])req[3]));
			int id = count.incrementAndGet();
			processes.put(id, new ProcessBuilder(cmd).redirectErrorStream(true).start());
			return id;
		case "output":
			Process p = processes.get(req[3]);
			boolean alive = p.isAlive();
			InputStream in = p.getInputStream();
			if (in.available() == 0 && !alive) {
				processes.remove(req[3]);
				return null;
			}
			return new String(in.readNBytes(in.available()));
		case "input":
			OutputStream out = processes.get(req[3]).getOutputStream();
			out.write((req[4] + System.lineSeparator()).getBytes());
			out.flush();
			return null;
		default:
			throw new IOException("Unknown request " + req[0]);
		}
	}
}
