/* Stand-in for the vendor's runtime launcher com.veltera.invoke.Isrun (com.veltera.plugins.libraries). */
package com.veltera.invoke;

/**
 * Entry point of every program and utility the plug-in starts in a separate JVM:
 * <code>Isrun [options] -utility NAME [args]</code> runs a utility, <code>Isrun [options] PROGRAM [args]</code>
 * runs a program the stand-in compiler wrote.
 */
public class Isrun {

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			if ("-utility".equals(arg)) {
				Utilities.main(args);
				return;
			}
		}
		ProgramRunner.main(args);
	}
}
