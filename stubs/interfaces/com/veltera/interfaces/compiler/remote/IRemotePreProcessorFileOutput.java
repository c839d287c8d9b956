/* Stand-in for the vendor's remote compiler interface IRemotePreProcessorFileOutput (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

import com.veltera.interfaces.compiler.IErrors;

import java.util.Vector;

/**
 * The files a remote compilation produced for one source.
 */
public interface IRemotePreProcessorFileOutput {
	String getSourceFileName();

	IRemoteFile getTranslatedFile();

	IRemoteFile getErrorFile();

	IRemoteFile getListingFile();

	IRemoteFile getVelteraErrorFile();

	IRemoteFile getVelteraListingFile();

	IRemoteFile getJavaFile();

	IRemoteFile[] getClassFiles();

	String getFullClassName();

	IErrors getErrors();

	/**
	 * As IPcc.getCopyFilesNames.
	 */
	Vector getCopyFileNames();
}
