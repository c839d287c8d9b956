/* Stand-in for the vendor's compiler interface IFileDescriptorList (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The FD and SD entries, with one cursor; null past either end.
 */
public interface IFileDescriptorList {
	IFileDescriptor getFirst();

	IFileDescriptor getNext();

	IFileDescriptor getPrevious();
}
