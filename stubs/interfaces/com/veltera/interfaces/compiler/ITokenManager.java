/* Stand-in for the vendor's compiler interface ITokenManager (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.util.Vector;

/**
 * The files and tokens read for one source.
 */
public interface ITokenManager {
	String getFileName();

	Vector<IPreProcessor> getAllPreProcessors();
}
