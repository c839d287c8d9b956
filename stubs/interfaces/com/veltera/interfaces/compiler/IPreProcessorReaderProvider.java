/* Stand-in for the vendor's compiler interface IPreProcessorReaderProvider (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.io.LineNumberReader;

/**
 * Supplies the text of source files.
 */
public interface IPreProcessorReaderProvider {
	/**
	 * A reader over the text of the file, or null to read the file itself.
	 */
	LineNumberReader getReader(String fileName);
}
