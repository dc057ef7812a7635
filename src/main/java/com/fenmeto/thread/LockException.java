package com.fenmeto.thread;

/**
 * Thrown when a named lock cannot be acquired or released.
 */
public class LockException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockException() {
        super();
    }

    public LockException(String message) {
        super(message);
    }

    public LockException(Throwable cause) {
        super(cause);
    }

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}
