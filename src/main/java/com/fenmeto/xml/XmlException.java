package com.fenmeto.xml;

/**
 * Thrown when XML cannot be parsed, serialised or converted.
 */
public class XmlException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlException() {
        super();
    }

    public XmlException(String message) {
        super(message);
    }

    public XmlException(Throwable cause) {
        super(cause);
    }

    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
