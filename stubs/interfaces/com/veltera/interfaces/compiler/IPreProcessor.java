/* Stand-in for the vendor's compiler interface IPreProcessor (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a source file line by line, expanding its COPY statements into child preprocessors.
 */
public interface IPreProcessor {
	/**
	 * Starts reading from reader, or from the file itself when reader is null. With listing, every
	 * line read, copies included, is also written to writer.
	 */
	void start(Reader reader, Writer writer, boolean listing, Hashtable<String, Object> pragmas);

	/**
	 * Reads the next line, from a copy file while one is open, into line when it is not null.
	 * Returns the line's number in its file, or -1 at the end of the source.
	 */
	int getLine(StringBuffer line);

	String getFileName();

	/**
	 * The source format of the file: 1 ANSI fixed, 2 terminal, 3 free, 4 variable, 5 long line.
	 */
	int getFormat();

	/**
	 * The preprocessor of the including file, or null for the source itself.
	 */
	IPreProcessor getParent();

	/**
	 * The line of the including file where the COPY statement of this file ends.
	 */
	int getCopyLineNumber();

	/**
	 * The preprocessors of the files this one copies, in order.
	 */
	Vector getChildren();
}
