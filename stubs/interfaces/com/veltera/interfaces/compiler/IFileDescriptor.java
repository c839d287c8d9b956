/* Stand-in for the vendor's compiler interface IFileDescriptor (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * An FD or SD entry.
 */
public interface IFileDescriptor {
	IToken getNameToken();

	/**
	 * The record descriptions of the file.
	 */
	IVariableDeclarationList getRecordDescription();
}
