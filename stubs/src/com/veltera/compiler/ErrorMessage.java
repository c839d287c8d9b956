/* Part of the stand-in for the vendor's compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IError;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One message of a compilation.
 */
class ErrorMessage implements IError {

	/**
	 * The text of a message as toString writes it, e.g. "--E: #13 Missing dot; file = a.cbl, line = 4".
	 */
	private static final Pattern TEXT = Pattern.compile(
		"(--([IWES?]): #(\\d+) .*?)(; file = (.*?))?(, line = (\\d+))?(, col (\\d+))?");

	private final int number;
	private final int level;
	private final int line;
	private final int col;
	private final String path;
	private final String message;
	private final String other;

	ErrorMessage(int number, int level, int line, int col, String path, String message, String other) {
		this.number = number;
		this.level = level;
		this.line = line;
		this.col = col;
		this.path = path != null ? path.replace('\\', '/') : "";
		this.message = message;
		this.other = other;
	}

	/**
	 * Reads a message back from its text; text in another form becomes the message of an error
	 * without number or place.
	 */
	static ErrorMessage parse(String text) {
		Matcher m = TEXT.matcher(text);
		if (!m.matches()) {
			return new ErrorMessage(0, 3, 0, 0, null, text, null);
		}
		return new ErrorMessage(Integer.parseInt(m.group(3)), "?IWES".indexOf(m.group(2)),
			m.group(7) != null ? Integer.parseInt(m.group(7)) : 0,
			m.group(9) != null ? Integer.parseInt(m.group(9)) : 0, m.group(5), m.group(1), null);
	}

	@Override
	public int getErrorNumber() {
		return number;
	}

	@Override
	public int getErrorType() {
		return level;
	}

	@Override
	public int getLineNumber() {
		return line;
	}

	@Override
	public int getOffset() {
		return col;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getFilename() {
		return new File(path).getName();
	}

	@Override
	public String getPathFilename() {
		return path;
	}

	@Override
	public String getOther() {
		return other;
	}

	@Override
	public String toString() {
		String s = message + "; file = " + getFilename();
		if (line > 0) {
			s += ", line = " + line;
		}
		if (col > 0) {
			s += ", col " + col;
		}
		return s;
	}
}
