/* Stand-in for the vendor's runtime interface IRuntimeExtension (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.runtime;

import java.util.List;

/**
 * The version of the runtime and the check of its licence files.
 */
public interface IRuntimeExtension {
	int getVersionNumber();

	int getReleaseNumber();

	int getShortBuildNumber();

	String getFullVersionNumber();

	/**
	 * One line per licence file found, "path: details".
	 */
	List<String> doCheck();
}
