package com.veltera.plugins.editor.util.intf;

/**
 * Compiler elk constants.
 *
 */
public interface CompilerElkConstants {

	/**
	 * Value used when the input/output mode must be hidden
	 */
	int HIDDEN = -2;

	/**
	 * Value used when the variable is not an elk input/output
	 */
	int NOMODE = -1;

	/**
	 * An input/output variable
	 */
	int IO = 0;

	/**
	 * An input variable
	 */
	int INPUT = 1;

	/**
	 * An output variable
	 */
	int OUTPUT = 2;

	/**
	 * Elk types.
	 */
	int BYTE = 0;

	/**
	 * Elk type codes reuse the values of the mode codes above (BYTE equals IO, UNSIGNEDBYTE equals
	 * INPUT), so a value means nothing without knowing its set.
	 */
	int UNSIGNEDBYTE = 1;

	int SHORT = 2;
	
	int UNSIGNEDSHORT = 3;
	
	int INT			= 4;
	int UNSIGNEDINT = 5;

	int LONG 			= 6;
	int UNSIGNEDLONG 	= 7;

	int FLOAT = 8;
	
	int DOUBLE = 9;
	
	int DECIMAL = 10;
	
	int INTEGER = 11;
	
	int STRING = 12;
	
	int BOOLEAN = 13;
}
