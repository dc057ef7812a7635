/*
 * Checked exception thrown by text extractors; its four constructors hand a message, a cause, both
 * or neither unchanged to Exception.
 */
package com.fenmeto.text.extractors;

/**
 * Thrown when text cannot be extracted from a document.
 */
public class TextExtractorException extends Exception {

    /**
     * A fixed value lets serialized instances be read back while it stays the same.
     */
    private static final long serialVersionUID = 1L;

    public TextExtractorException() {
        super();
    }

    public TextExtractorException(String message) {
        super(message);
    }

    public TextExtractorException(Throwable cause) {
        super(cause);
    }

    public TextExtractorException(String message, Throwable cause) {
        super(message, cause);
    }
}
