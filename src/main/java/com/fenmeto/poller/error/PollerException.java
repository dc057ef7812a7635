package com.fenmeto.poller.error;

/**
 * Thrown when a poller cannot be configured, started or stopped, or a job cannot be polled.
 */
public class PollerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PollerException() {
        super();
    }

    public PollerException(String message) {
        super(message);
    }

    public PollerException(Throwable cause) {
        super(cause);
    }

    public PollerException(String message, Throwable cause) {
        super(message, cause);
    }
}
