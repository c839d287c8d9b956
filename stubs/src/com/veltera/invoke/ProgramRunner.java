/* Stand-in for the vendor's runtime (com.veltera.plugins.libraries): part of com.veltera.invoke.Isrun. */
package com.veltera.invoke;

import com.veltera.rts.Program;

/**
 * Runs a program that the stand-in compiler wrote: <code>[options] PROGRAM [args]</code>, where
 * PROGRAM is the name of its class on the class path. The options -c and -conly name a
 * configuration file, which the stand-in does not read; the other options stand alone.
 */
public class ProgramRunner {

	public static void main(String[] args) throws Exception {
		int k = 0;
		while (k < args.length && args[k].startsWith("-")) {
			k += args[k].equals("-c") || args[k].equals("-conly") ? 2 : 1;
		}
		Class<?> programClass;
		try {
			programClass = Class.forName(args[k]);
		} catch (ClassNotFoundException | ArrayIndexOutOfBoundsException ex) {
			System.err.println("Program not found: " + (k < args.length ? args[k] : ""));
			System.exit(1);
			return;
		}
		new Program(programClass).run();
	}
}
