/* Stand-in for the vendor's compiler interface FileFinder (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.io.File;

/**
 * Finds the files a source names, such as copy files.
 */
public interface FileFinder {
	/**
	 * The file for name, or null when there is none.
	 */
	File findFile(String name);
}
