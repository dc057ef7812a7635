/*
 * Exception for recovery failures, such as those declared by IRecoverable.recover and its date
 * getters. It extends CreateException, so a handler catching CreateException also catches this.
 * Each constructor forwards its message, cause and Event unchanged to the super constructor.
 */
package com.fenmeto.processor.error;

import com.fenmeto.event.Event;

/**
 * An exception thrown during RECOVERY
 * 
 */
public class RecoverException extends CreateException {

    /**
     * Fixed serialization id, so serialized instances stay readable while the class shape stays
     * the same.
     */
    private static final long serialVersionUID = 1661625033383959693L;

    public RecoverException() {
        super();
    }

    public RecoverException(String message) {
        super(message);
    }

    public RecoverException(Throwable cause) {
        super(cause);
    }

    public RecoverException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecoverException(Event event) {
        super(event);
    }

    public RecoverException(String message, Event event) {
        super(message, event);
    }

    public RecoverException(String message, Throwable cause, Event event) {
        super(message, cause, event);
    }

    public RecoverException(Throwable cause, Event event) {
        super(cause, event);
    }
}
