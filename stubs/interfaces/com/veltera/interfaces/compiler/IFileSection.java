/* Stand-in for the vendor's compiler interface IFileSection (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The file section.
 */
public interface IFileSection {
	IToken getFirstToken();

	IToken getLastToken();

	IFileDescriptorList getFileDescriptorList();
}
