/*
 * Tries to load the native library iscobolc and reports the outcome only through its exit status:
 * 0, -1 or -2.
 */
package com.veltera.plugins.editor.util;

public class BitnessChecker {

	public BitnessChecker() {
		super();
	}

	public static void main(String[] args) {
		
		try { 
			System.loadLibrary("iscobolc");
			System.exit(0);
		} catch(Throwable t) {
			if(t.getMessage().startsWith("no iscobolc"))
				System.exit(-1);
			else
				System.exit(-2);
		}
	}
}
