/* Part of the stand-in for the vendor's remote compiler daemon Server (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler.remote.server;

import com.veltera.compiler.CompilerImpl;
import com.veltera.compiler.remote.RemoteCompilerConfig;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IOptionList;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.remote.IRemoteEnvironment;
import com.veltera.interfaces.compiler.remote.IRemoteOption;
import com.veltera.interfaces.compiler.remote.IRemotePreProcessor;
import com.veltera.interfaces.compiler.remote.IRemoteVariable;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves remote compilations for Server.
 */
class Daemon {

	private final RemoteCompilerConfig config;
	private final File outputFolder;

	private Daemon(RemoteCompilerConfig config) throws IOException {
		this.config = config;
		outputFolder = config.getOutputFolder() != null ? new File(config.getOutputFolder())
			: Files.createTempDirectory("remotecompiler").toFile();
		outputFolder.mkdirs();
	}

	static void main(String[] args) throws Exception {
		String conf = null;
		for (String key : System.getProperties().stringPropertyNames()) {
			conf = key.endsWith(".remotecompiler.conf") ? System.getProperty(key) : conf;
		}
		Daemon server = new Daemon(new RemoteCompilerConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File(conf)).getDocumentElement()));
		try (ServerSocket ss = new ServerSocket(server.config.getPortNumber(), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Remote compiler listening on " + ss.getLocalSocketAddress() + ", working in "
				+ server.outputFolder);
			for (;;) {
				Socket s = ss.accept();
				new Thread(() -> server.serve(s)).start();
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			Object[] request = (Object[])in.readObject();
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			Object[] answer;
			try {
				answer = compile(request, in, out);
			} catch (Exception ex) {
				answer = new Object[] {1, "", ex.toString(), null, new Object[0][], null, null, null, new Object[0], null,
					null};
			}
			out.writeObject(answer);
			out.flush();
			System.out.println("Compiled " + request[0] + ": exit code " + answer[0]);
		} catch (EOFException ex) {
			// a connection that sent nothing
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Object[] compile(Object[] request, ObjectInputStream in, ObjectOutputStream out) throws Exception {
		File dir = Files.createTempDirectory(outputFolder.toPath(), "unit").toFile();
		String clientSource = (String)request[0];
		File source = new File(dir, new File(clientSource).getName());
		Files.write(source.toPath(), (byte[])request[1]);
		List<String> options = new ArrayList<>();
		for (String o : (String[])request[2]) {
			if (!o.matches("(?i)-(od|sp|eo|lo|efo)=.*")) {
				options.add(o);
			}
		}
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		List<String> names = Arrays.asList((String[])request[3]);
		for (IRemotePreProcessor pp : config.getPreProcessors()) {
			if (names.contains("ALL") || names.contains(pp.getName())) {
				source = preprocess(pp, source, options, stdout, stderr);
			}
		}
		Map<String, String> clientPaths = new HashMap<>();
		clientPaths.put(source.getPath(), clientSource);
		String className = null;
		Object[][] messages = new Object[0][];
		Vector<String[]> copies = new Vector<>();
		List<Object[]> classFiles = new ArrayList<>();
		Object[] javaFile = null;
		if ((Boolean)request[4]) {
			CompilerImpl compiler = new CompilerImpl();
			IErrors errors = compiler.newErrorsForCodeAnalyzer(true);
			IOptionList ol = compiler.newOptionListForCodeAnalyzer(options.toArray(new String[options.size()]));
			IPcc pcc;
			try {
				pcc = compiler.run(source.getPath(), dir.getPath() + File.separator, ol, null, errors, null, true,
					name -> fetch(name, dir, in, out, clientPaths));
			} catch (RuntimeException ex) {
				pcc = compiler.getPcc(ex);
			}
			className = pcc.getFullClassName();
			messages = new Object[errors.getAllMessages().size()][];
			for (int k = 0; k < messages.length; k++) {
				IError e = (IError)errors.getAllMessages().get(k);
				messages[k] = new Object[] {e.getErrorNumber(), e.getErrorType(), e.getLineNumber(), e.getOffset(),
					e.getOther(), client(e.getPathFilename(), clientPaths)};
				stdout.write((errors.getAllMessages().get(k) + System.lineSeparator()).getBytes());
			}
			for (Object o : pcc.getCopyFilesNames()) {
				String[] c = (String[])o;
				copies.add(new String[] {client(c[0], clientPaths), c[1], client(c[2], clientPaths)});
			}
			File java = new File(dir, className + ".java");
			if (java.exists() && ToolProvider.getSystemJavaCompiler().run(null, stdout, stderr, "-nowarn", "-cp",
					System.getProperty("java.class.path") + File.pathSeparator
						+ new File(Daemon.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
					java.getPath()) == 0) {
				classFiles.add(file(new File(dir, className + ".class"), className + ".class"));
			}
			javaFile = ol.getOption("-jj") != null && java.exists() ? file(java, java.getName()) : null;
		}
		String base = source.getName().replaceFirst("\\.[^.]*$", "");
		return new Object[] {0, stdout.toString(), stderr.toString(), className, messages, copies,
			file(source, clientSource), javaFile, classFiles.toArray(), file(new File(dir, base + ".err"), base + ".err"),
			file(new File(dir, base + ".list"), base + ".list")};
	}

	/**
	 * Asks the client for a copy file and keeps it in the folder; null when the client has none.
	 */
	private static File fetch(String name, File dir, ObjectInputStream in, ObjectOutputStream out,
			Map<String, String> clientPaths) {
		try {
			out.writeObject(name);
			out.flush();
			Object[] f = (Object[])in.readObject();
			if (f == null) {
				return null;
			}
			File copy = new File(Files.createTempDirectory(dir.toPath(), "copy").toFile(), new File((String)f[0]).getName());
			Files.write(copy.toPath(), (byte[])f[1]);
			clientPaths.put(copy.getPath(), (String)f[0]);
			return copy;
		} catch (IOException | ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String client(String path, Map<String, String> clientPaths) {
		return clientPaths.getOrDefault(new File(path).getPath(), path);
	}

	/**
	 * {name, content} of a file that exists, or null.
	 */
	private static Object[] file(File f, String name) throws IOException {
		return f.exists() ? new Object[] {name, Files.readAllBytes(f.toPath())} : null;
	}

	/**
	 * Runs a preprocessor on the source with the options whose condition, if any, is among the
	 * compiler options; answers the translated source, or the source when the preprocessor failed.
	 */
	private static File preprocess(IRemotePreProcessor pp, File source, List<String> options,
			ByteArrayOutputStream stdout, ByteArrayOutputStream stderr) throws IOException, InterruptedException {
		File translated = new File(source.getParentFile(), source.getName().replaceFirst("\\.[^.]*$", "")
			+ (pp.getOutputFileExtension() != null ? "." + pp.getOutputFileExtension() : ".cbl"));
		List<String> cmd = new ArrayList<>();
		cmd.add(pp.getExecutable().getPath());
		if (pp.getOptionList() != null) {
			for (IRemoteOption o : pp.getOptionList().getOptions()) {
				if (o.getIf() == null || options.contains(o.getIf())) {
					cmd.add(o.getValue());
				}
			}
		}
		cmd.add(source.getName());
		cmd.add(translated.getName());
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(source.getParentFile());
		IRemoteEnvironment env = pp.getEnvironment();
		if (env != null) {
			if (!env.getAppend()) {
				pb.environment().clear();
			}
			for (IRemoteVariable v : env.getVariables()) {
				pb.environment().put(v.getName(), v.getValue());
			}
		}
		Process p = pb.start();
		p.getInputStream().transferTo(stdout);
		p.getErrorStream().transferTo(stderr);
		if (p.waitFor() != 0 || !translated.exists()) {
			new PrintStream(stderr).println(pp.getName() + " failed on " + source.getName());
			return source;
		}
		return translated;
	}
}
