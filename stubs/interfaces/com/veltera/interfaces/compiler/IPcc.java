/* Stand-in for the vendor's compiler interface IPcc (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.util.Vector;

/**
 * The model of an analysed or compiled source: a program, a class, or one of their parts.
 */
public interface IPcc {
	String getClassName();

	String getFullClassName();

	/**
	 * The program of the source, or null for a class.
	 */
	IPcc getCobolProgram();

	IPcc getFactoryPart();

	IPcc getObjectPart();

	ICobolMethod[] getAllMethods();

	IEntry[] getEntryPoints();

	IEnvironmentDivision getEnvironmentDivision();

	IDataDivision getDataDivision();

	IProcedureDivision getProcedureDivision();

	IErrors getErrors();

	IToken getFirstToken();

	IToken getLastToken();

	/**
	 * "true" when the source sets DECIMAL-POINT IS COMMA.
	 */
	String getDecimalPointIsComma();

	String getInheritsClass();

	String[] getImplementsClass();

	/**
	 * One String[] per copy read: the including file, the line of the COPY statement and the copy
	 * file.
	 */
	Vector getCopyFilesNames();

	String getServiceBridgeName();

	ITokenManager getTokenManager();
}
