/*
 * Checked exception thrown by converters; its four constructors pass a message, a cause, both or
 * neither straight to Exception, so getCause keeps any underlying failure.
 */
package com.fenmeto.text.converters;

/**
 * Thrown when a converter cannot convert its input.
 */
public class ConverterException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConverterException() {
        super();
    }

    public ConverterException(String message) {
        super(message);
    }

    public ConverterException(Throwable cause) {
        super(cause);
    }

    public ConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
