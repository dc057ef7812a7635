package com.fenmeto.net;

/**
 * Thrown when a value is not a valid IP address.
 */
public class IPAddressException extends Exception {

    private static final long serialVersionUID = 1L;

    public IPAddressException() {
        super();
    }

    public IPAddressException(String message) {
        super(message);
    }

    public IPAddressException(Throwable cause) {
        super(cause);
    }

    public IPAddressException(String message, Throwable cause) {
        super(message, cause);
    }
}
