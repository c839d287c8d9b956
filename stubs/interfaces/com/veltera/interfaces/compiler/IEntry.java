/* Stand-in for the vendor's compiler interface IEntry (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * An ENTRY point of a program.
 */
public interface IEntry {
	/**
	 * The literal naming the entry, quotes included.
	 */
	IToken getNameToken();

	String getName();

	String getServiceBridgeName();

	String getServiceBridgeOperation();
}
