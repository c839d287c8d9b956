/* Stand-in for the vendor's runtime launcher com.veltera.invoke.Isrun (com.veltera.plugins.libraries). */
package com.veltera.invoke;

/**
 * Entry point of every program and utility the plug-in starts in a separate JVM:
 * <code>Isrun [options] -utility NAME [args]</code> runs a utility, <code>Isrun [options] PROGRAM [args]</code>
 * runs a program the stand-in compiler wrote, <code>Isrun -iut [options]</code> runs the unit tests that
 * system properties name (see UnitTestRunner).
 */
public class Isrun {

	public static void main(String[] args) throws Exception {
		com.veltera.debugger.DebugSession.start();
		for (String arg : args) {
			if ("-utility".equals(arg)) {
				Utilities.main(args);
				return;
			} else if ("-iut".equals(arg)) {
				UnitTestRunner.main(args);
				return;
			}
		}
		ProgramRunner.main(args);
	}
}
