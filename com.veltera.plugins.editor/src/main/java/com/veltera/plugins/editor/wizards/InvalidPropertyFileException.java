/*
 * Unchecked exception for an invalid property file; each constructor only passes its message and
 * cause on to RuntimeException.
 */
package com.veltera.plugins.editor.wizards;

public class InvalidPropertyFileException extends RuntimeException {
    private static final long serialVersionUID = 323L;

    public InvalidPropertyFileException() {
        super();
    }
    
    public InvalidPropertyFileException(String message) {
        super(message);
    }
    
    public InvalidPropertyFileException(Throwable cause) {
        super(cause);
    }
    
    public InvalidPropertyFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
