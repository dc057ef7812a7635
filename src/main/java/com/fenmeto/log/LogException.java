package com.fenmeto.log;

/**
 * Thrown when a log writer cannot be configured or written.
 */
public class LogException extends Exception {

    private static final long serialVersionUID = 1L;

    public LogException() {
        super();
    }

    public LogException(String message) {
        super(message);
    }

    public LogException(Throwable cause) {
        super(cause);
    }

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }
}
