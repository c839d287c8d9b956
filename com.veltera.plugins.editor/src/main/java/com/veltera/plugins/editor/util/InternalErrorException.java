package com.veltera.plugins.editor.util;

/**
 * Generate a runtime exception  that indicates a internal error has occurred
 */
public class InternalErrorException extends RuntimeException {
	private static final long serialVersionUID = 2213L;

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public InternalErrorException() {
	}

	public InternalErrorException(String s) {
		super(s);
	}

	public InternalErrorException(Throwable t) {
		super(t);
	}
}
