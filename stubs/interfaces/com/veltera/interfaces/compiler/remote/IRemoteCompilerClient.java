/* Stand-in for the vendor's remote compiler interface IRemoteCompilerClient (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.IOptionList;

import java.io.IOException;

/**
 * A connection to a remote compiler daemon.
 */
public interface IRemoteCompilerClient {
	void setHostName(String hostName);

	void setPortNumber(int portNumber);

	void setCompileOnServer(boolean compileOnServer);

	boolean getCompileOnServer();

	void setCreateErrorFile(boolean createErrorFile);

	void setCreateListingFile(boolean createListingFile);

	void setPreprocessorNames(String[] names);

	void setSourceFiles(String[] sourceFiles);

	void setOptionList(IOptionList options);

	void setFileFinder(FileFinder fileFinder);

	void connect() throws IOException;

	boolean isConnected();

	void disconnect() throws IOException;

	void compile() throws IOException;

	/**
	 * The outcome of the last compile.
	 */
	IRemoteOutput getOutput();
}
