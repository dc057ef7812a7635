package com.fenmeto.thread;

/**
 * Thrown when a thread manager cannot be configured, started or handed a job.
 */
public class ThreadManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ThreadManagerException() {
        super();
    }

    public ThreadManagerException(String message) {
        super(message);
    }

    public ThreadManagerException(Throwable cause) {
        super(cause);
    }

    public ThreadManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
