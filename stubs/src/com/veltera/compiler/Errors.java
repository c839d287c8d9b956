/* Stand-in for the vendor's compiler class Errors (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IToken;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects the messages of a compilation and counts them by level: 1 information, 2 warning, 3
 * error, 4 severe error.
 */
public class Errors implements IErrors {

	/**
	 * The description of each message number the stand-in reports.
	 */
	protected static final Hashtable errorDesc = new Hashtable();

	static {
		errorDesc.put(2, "Unknown token");
		errorDesc.put(8, "Wrong COPY statement");
		errorDesc.put(10, "File not found");
		errorDesc.put(12, "Unexpected end of source");
		errorDesc.put(13, "Missing dot");
		errorDesc.put(39, "Cannot open file");
		errorDesc.put(86, "Invalid program id");
		errorDesc.put(116, "Incompatible options");
		errorDesc.put(166, "Too many nested copy files");
	}

	protected Vector allMessages = new Vector();
	protected boolean ignoreErrors;
	protected int info;
	protected int warning;
	protected int rErrors;
	protected int sErrors;

	public static String getErrorDescription(int number) {
		String s = (String)errorDesc.get(number);
		return s != null ? s : "";
	}

	@Override
	public void print(int number, int level, IToken token, String other) {
		print(number, level, token.getFLN(), token.getOffset(), other, null, token.getFileName());
	}

	/**
	 * Stores a message and counts it. Level 0 drops the message.
	 */
	public void print(int number, int messagelevel, int line, int col, String name, Exception exception,
			String path) {
		if (ignoreErrors || messagelevel == 0) {
			return;
		}
		String text = "--" + "?IWES".charAt(messagelevel >= 1 && messagelevel <= 4 ? messagelevel : 0)
			+ ": #" + number + " " + getErrorDescription(number);
		if (name != null) {
			text += " " + name;
		}
		allMessages.addElement(new ErrorMessage(number, messagelevel, line, col, path, text, name));
		switch (messagelevel) {
		case 1:
			info++;
			break;
		case 2:
			warning++;
			break;
		case 3:
			rErrors++;
			break;
		case 4:
			sErrors++;
			break;
		}
	}

	@Override
	public int getErrorCount(int level) {
		switch (level) {
		case 1:
			return info;
		case 2:
			return warning;
		case 3:
			return rErrors;
		case 4:
			return sErrors;
		default:
			return 0;
		}
	}

	@Override
	public Vector getAllMessages() {
		return allMessages;
	}

	/**
	 * How many severe errors end the compilation. The stand-in sets no limit, which is 0.
	 */
	public int getMaxErrors() {
		return 0;
	}
}
