package com.fenmeto.net.server.pool;

/**
 * Thrown when an object pool cannot create or hand out an object.
 */
public class ObjectPoolException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectPoolException() {
        super();
    }

    public ObjectPoolException(String message) {
        super(message);
    }

    public ObjectPoolException(Throwable cause) {
        super(cause);
    }

    public ObjectPoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
