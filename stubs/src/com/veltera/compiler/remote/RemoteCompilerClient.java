/* Part of the stand-in for the vendor's remote compiler (com.veltera.plugins.libraries, libs/veltera.jar): the client. */
package com.veltera.compiler.remote;

import com.veltera.compiler.Errors;
import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IOptionList;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.remote.IRemoteCompilerClient;
import com.veltera.interfaces.compiler.remote.IRemoteFile;
import com.veltera.interfaces.compiler.remote.IRemoteOutput;
import com.veltera.interfaces.compiler.remote.IRemotePreProcessorFileOutput;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Sends a source to the remote compiler daemon (com.veltera.compiler.remote.server.Server) and
 * reads back what it made of it. The request is {source name, source content, options,
 * preprocessor names, compile on server}; while it compiles, the daemon asks for each copy file by
 * name (a String), which the client answers with {path, content} found by its file finder, or
 * null; at the end it sends the output {exit code, standard output, standard error, class name,
 * messages {number, level, line, column, text, path}, copy files, translated source, Java source,
 * class files, error file, listing file}, every path in it a path of this side. A file is
 * {path, content}.
 */
public class RemoteCompilerClient implements IRemoteCompilerClient {

	private String hostName;
	private int portNumber;
	private boolean compileOnServer;
	private boolean createErrorFile;
	private boolean createListingFile;
	private String[] preprocessorNames = new String[0];
	private String[] sourceFiles = new String[0];
	private IOptionList options;
	private FileFinder fileFinder;
	private Socket socket;
	private Output output;

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	@Override
	public void setCompileOnServer(boolean compileOnServer) {
		this.compileOnServer = compileOnServer;
	}

	@Override
	public boolean getCompileOnServer() {
		return compileOnServer;
	}

	@Override
	public void setCreateErrorFile(boolean createErrorFile) {
		this.createErrorFile = createErrorFile;
	}

	@Override
	public void setCreateListingFile(boolean createListingFile) {
		this.createListingFile = createListingFile;
	}

	@Override
	public void setPreprocessorNames(String[] names) {
		preprocessorNames = names;
	}

	@Override
	public void setSourceFiles(String[] sourceFiles) {
		this.sourceFiles = sourceFiles;
	}

	@Override
	public void setOptionList(IOptionList options) {
		this.options = options;
	}

	@Override
	public void setFileFinder(FileFinder fileFinder) {
		this.fileFinder = fileFinder;
	}

	@Override
	public void connect() throws IOException {
		socket = new Socket(hostName, portNumber);
	}

	@Override
	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	@Override
	public void disconnect() throws IOException {
		socket.close();
	}

	/**
	 * Compiles the first source file.
	 */
	@Override
	public void compile() throws IOException {
		List<String> opts = new ArrayList<>();
		for (Enumeration<?> e = ((IOptionListForCodeAnalyzer)options).getAllKeys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			opts.add(key + options.getOption(key));
		}
		if (createErrorFile) {
			opts.add("-ef");
		}
		if (createListingFile) {
			opts.add("-lf");
		}
		File source = new File(sourceFiles[0]);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.writeObject(new Object[] {source.getPath(), Files.readAllBytes(source.toPath()),
			opts.toArray(new String[opts.size()]), preprocessorNames, compileOnServer});
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		try {
			Object o;
			for (o = in.readObject(); o instanceof String; o = in.readObject()) {
				File f = fileFinder != null ? fileFinder.findFile((String)o) : null;
				out.writeObject(f != null ? new Object[] {f.getPath(), Files.readAllBytes(f.toPath())} : null);
				out.flush();
			}
			output = new Output(source.getPath(), (Object[])o);
		} catch (ClassNotFoundException ex) {
			throw new IOException(ex);
		}
	}

	@Override
	public IRemoteOutput getOutput() {
		return output;
	}

	private static IRemoteFile file(Object o) {
		Object[] f = (Object[])o;
		return f == null ? null : new IRemoteFile() {
			@Override
			public String getPath() {
				return (String)f[0];
			}

			@Override
			public byte[] getContent() {
				return (byte[])f[1];
			}
		};
	}

	private static class Output implements IRemoteOutput, IRemotePreProcessorFileOutput {

		private final String source;
		private final Object[] r;
		private final Errors errors = new Errors();

		Output(String source, Object[] r) {
			this.source = source;
			this.r = r;
			for (Object[] m : (Object[][])r[4]) {
				errors.print((Integer)m[0], (Integer)m[1], (Integer)m[2], (Integer)m[3], (String)m[4], null, (String)m[5]);
			}
		}

		@Override
		public int getExitCode() {
			return (Integer)r[0];
		}

		@Override
		public String getStdOut() {
			return (String)r[1];
		}

		@Override
		public String getStdErr() {
			return (String)r[2];
		}

		@Override
		public IRemotePreProcessorFileOutput[] getPreProcessorFilesOutput() {
			return getExitCode() == 0 ? new IRemotePreProcessorFileOutput[] {this} : null;
		}

		@Override
		public String getSourceFileName() {
			return source;
		}

		@Override
		public IRemoteFile getTranslatedFile() {
			return file(r[6]);
		}

		/**
		 * The daemon keeps the preprocessors' own error and listing files.
		 */
		@Override
		public IRemoteFile getErrorFile() {
			return null;
		}

		@Override
		public IRemoteFile getListingFile() {
			return null;
		}

		@Override
		public IRemoteFile getVelteraErrorFile() {
			return file(r[9]);
		}

		@Override
		public IRemoteFile getVelteraListingFile() {
			return file(r[10]);
		}

		@Override
		public IRemoteFile getJavaFile() {
			return file(r[7]);
		}

		@Override
		public IRemoteFile[] getClassFiles() {
			Object[] files = (Object[])r[8];
			IRemoteFile[] result = new IRemoteFile[files.length];
			for (int k = 0; k < files.length; k++) {
				result[k] = file(files[k]);
			}
			return result;
		}

		@Override
		public String getFullClassName() {
			return (String)r[3];
		}

		@Override
		public IErrors getErrors() {
			return errors;
		}

		@Override
		public Vector getCopyFileNames() {
			return (Vector)r[5];
		}
	}
}
