/* Stand-in for the vendor's graphical debugger (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

/**
 * The external graphical debugger, started as "GraphDebugger -r host port" to attach to a program
 * run for debugging.
 */
public class GraphDebugger {

	public static void main(String[] args) {
		throw new UnsupportedOperationException("stand-in: graphical debugger");
	}
}
