/* Stand-in for the vendor's runtime (com.veltera.plugins.libraries): part of com.veltera.invoke.Isrun. */
package com.veltera.invoke;

public class Utilities {

	public static void main(String[] args) throws Exception {
		throw new UnsupportedOperationException("stand-in: Utilities");
	}
}
