/* Stand-in for the vendor's compiler interface IDataDivision (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The data division.
 */
public interface IDataDivision {
	IToken getFirstToken();

	IToken getLastToken();

	IFileSection getFileSection();

	IDataSection getWorkingStorageSection();

	IDataSection getLinkageSection();

	IDataSection getScreenSection();
}
