/*
 * Checked exception carrying only a message, thrown when a Received header cannot be parsed.
 */
package com.fenmeto.mime;

public class MimeParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public MimeParseException(String message) {
        super(message);
    }

}
