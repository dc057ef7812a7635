/*
 * Checked exception for the HTML element parser, with constructors for no detail, a message, a
 * cause, or both; parseElement throws it when the input does not start with '<'.
 */
package com.fenmeto.text.html;

public class SimpleHTMLParserException extends Exception {
    private static final long serialVersionUID = -4616080203407987026L;

    public SimpleHTMLParserException() {
        super();
    }

    public SimpleHTMLParserException(final String message) {
        super(message);
    }

    public SimpleHTMLParserException(final Throwable cause) {
        super(cause);
    }

    public SimpleHTMLParserException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
