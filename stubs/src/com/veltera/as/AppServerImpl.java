/* Stand-in for the vendor's application server com.veltera.as.AppServerImpl (com.veltera.plugins.libraries). */
package com.veltera.as;

import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * "AppServerImpl -hostname HOST [-as|-ide] -port N [-fs -fsport N] [-hs -hsport N [-hsroot DIR]]
 * [-c|-conly FILE]": serves the IDE's remote-server clients (com.veltera.gui.client.IDEClientHandler)
 * at HOST:N. It keeps the settings it is sent, lists the folders below its working directory, names
 * its library files, tells which class files it lacks or holds older than the IDE's sources, and
 * removes class files. When the configuration file names users ("user.NAME=PASSWORD") every request
 * needs one of them. The HTTP server serves the files of its root folder; the file server is not
 * part of the stand-in.
 */
public class AppServerImpl {
	private final Properties configuration = new Properties();
	private Object[] settings;

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			opt.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
		}
		AppServerImpl server = new AppServerImpl();
		String conf = opt.containsKey("-c") ? opt.get("-c") : opt.get("-conly");
		if (conf != null) {
			try (Reader r = new FileReader(conf)) {
				server.configuration.load(r);
			}
		}
		String host = opt.get("-hostname");
		server.settings = new Object[] { host, new LinkedHashMap<>(), new LinkedHashMap<>() };
		if (opt.containsKey("-fs")) {
			System.out.println("The file server is not part of the stand-in application server.");
		}
		if (opt.containsKey("-hs")) {
			Path root = Path.of(opt.getOrDefault("-hsroot", ".")).toAbsolutePath().normalize();
			HttpServer hs = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(opt.get("-hsport"))), 0);
			hs.createContext("/", ex -> {
				Path f = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
				byte[] b = f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
				ex.sendResponseHeaders(b != null ? 200 : 404, b != null ? b.length : -1);
				if (b != null) {
					ex.getResponseBody().write(b);
				}
				ex.close();
			});
			hs.start();
			System.out.println("HTTP server on " + hs.getAddress() + ", root " + root);
		}
		if (opt.containsKey("-port")) {
			ServerSocket ss = new ServerSocket();
			ss.bind(new InetSocketAddress(host, Integer.parseInt(opt.get("-port"))));
			System.out.println("Application server on " + ss.getLocalSocketAddress());
			while (true) {
				Socket s = ss.accept();
				new Thread(() -> server.serve(s)).start();
			}
		}
	}

	private void serve(Socket s) {
		log("Connection from " + s.getRemoteSocketAddress());
		try (ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Object[] req = (Object[])in.readObject();
				log(req[0] + (req[1] != null ? " by " + req[1] : ""));
				Object res;
				try {
					res = answer(req);
				} catch (IOException e) {
					res = e;
				}
				out.writeObject(res);
				out.reset();
				out.flush();
			}
		} catch (EOFException e) {
			log("Connection closed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized Object answer(Object[] req) throws IOException {
		boolean users = configuration.stringPropertyNames().stream().anyMatch(k -> k.startsWith("user."));
		String password = req[2] instanceof char[] ? new String((char[])req[2]) : null;
		if (users && (req[1] == null || !configuration.getProperty("user." + req[1], "").equals(password))) {
			return new SecurityException(req[1] == null ? "Login required" : "Login refused for " + req[1]);
		}
		switch ((String)req[0]) {
		case "getConfiguration":
			return settings;
		case "setConfiguration":
			settings = (Object[])req[3];
			return null;
		case "getLibraryFiles":
			return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
					.map(p -> new File(p).getAbsolutePath()).toArray(String[]::new);
		case "needsToBeCompiled":
			String[] classFiles = (String[])req[3];
			long[] timestamps = (long[])req[4];
			boolean[] needed = new boolean[classFiles.length];
			for (int i = 0; i < needed.length; i++) {
				File f = new File(classFiles[i]);
				needed[i] = !f.exists() || f.lastModified() < timestamps[i];
			}
			return needed;
		case "clean":
			int n = 0;
			for (String c : (String[])req[3]) {
				n += new File(c).delete() ? 1 : 0;
			}
			return n > 0 ? n + " class files removed from the server" : null;
		case "list":
			// directories end with "/>" so that the IDE can open them
			File dir = new File(req[3] != null ? (String)req[3] : ".");
			String[] ext = (String[])req[5];
			List<String> l = new ArrayList<>();
			File[] files = dir.listFiles();
			if (files == null) {
				throw new IOException("Not a folder: " + dir);
			}
			for (File f : files) {
				if (f.isDirectory()) {
					l.add(f.getName() + "/>");
				} else if (!(Boolean)req[4] && (ext == null || ext.length == 0 || Arrays.stream(ext).anyMatch(e -> f.getName().endsWith(e.replace("*", ""))))) {
					l.add(f.getName());
				}
			}
			return l.toArray(new String[0]);
		}
		return ProgramSessions.answer(req);
	}

	/**
	 * Prints to the log file or standard output when the logging property (NAME.as.logging) is set.
	 */
	private static void log(String msg) {
		String logging = null;
		String file = null;
		for (String k : System.getProperties().stringPropertyNames()) {
			if (k.endsWith(".as.logging")) {
				logging = System.getProperty(k);
			} else if (k.endsWith(".as.logfile")) {
				file = System.getProperty(k);
			}
		}
		if ("true".equals(logging)) {
			try {
				if (file != null) {
					Files.writeString(Path.of(file), msg + System.lineSeparator(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
				} else {
					System.out.println(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
