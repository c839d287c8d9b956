/* Stand-in for the vendor's copy generator CopyGen (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

/**
 * Generates COBOL copy files from Java classes; run as "CopyGen [-p package] class... [-d
 * directory]". The generation is not part of the stand-in.
 */
public class CopyGen {

	public static void main(String[] args) {
		throw new UnsupportedOperationException("stand-in: generating copy files from Java classes");
	}
}
