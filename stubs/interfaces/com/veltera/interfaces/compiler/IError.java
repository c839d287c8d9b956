/* Stand-in for the vendor's compiler interface IError (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * One message of the compiler.
 */
public interface IError {
	int getErrorNumber();

	/**
	 * The message level: 1 information, 2 warning, 3 error, 4 severe error.
	 */
	int getErrorType();

	int getLineNumber();

	int getOffset();

	String getMessage();

	String getFilename();

	String getPathFilename();

	/**
	 * The word or text the message is about, or null.
	 */
	String getOther();
}
