/* Stand-in for the vendor's runtime interface IIDEClientHelper (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.runtime;

/**
 * What a remote client asks of the IDE.
 */
public interface IIDEClientHelper {
	/**
	 * The user name and the password, as a String and a char[]; null entries when the user
	 * cancels.
	 */
	Object[] login(boolean logout);

	/**
	 * New settings for the server, or null when the user cancels.
	 */
	IIDESettings getNewConfiguration();

	void brokenConnection();
}
