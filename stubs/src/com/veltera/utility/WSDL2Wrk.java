/* Stand-in for the vendor's older converter com.veltera.utility.WSDL2Wrk (com.veltera.plugins.libraries). */
package com.veltera.utility;

/**
 * "WSDL2Wrk [-v1.1] -o OUTPUT INPUT": the WSDL conversion of Stream2Wrk. An empty output names the
 * copy file after the input.
 */
public class WSDL2Wrk {

	public static void main(String[] args) throws Exception {
		String input = args[args.length - 1];
		String output = "";
		for (int i = 0; i < args.length - 1; i++) {
			if ("-o".equals(args[i])) {
				output = args[++i];
			}
		}
		if (output.isEmpty()) {
			output = input.replaceFirst("\\.[^.]*$", "") + ".wrk";
		}
		System.exit(Stream2Wrk.run(new String[] { "wsdl", input, "-o", output }));
	}
}
