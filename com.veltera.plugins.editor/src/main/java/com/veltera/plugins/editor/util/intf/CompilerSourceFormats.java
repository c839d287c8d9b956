/*
 * Plain integer codes naming source layout formats; zero marks a format that is unknown.
 */
package com.veltera.plugins.editor.util.intf;

public interface CompilerSourceFormats {
	static final int UNKNOWN_FORMAT = 0;
	static final int ANSI_FIXED = 1;
	static final int TERMINAL_FIXED = 2;
	static final int ANSI_FREE = 3;
	static final int VARIABLE = 4;
	static final int LONG_LINE = 5;
}
