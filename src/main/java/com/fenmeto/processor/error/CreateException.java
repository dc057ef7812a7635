/*
 * Signals a failure while a job is created or loaded. It is a subtype of EventProcessorException,
 * so a catch for that type also catches it.
 */
package com.fenmeto.processor.error;

import com.fenmeto.event.Event;
import com.fenmeto.event.error.EventProcessorException;

/**
 * An exception thrown while a job is created or loaded
 * 
 */
public class CreateException extends EventProcessorException {

    /**
     * While this value is unchanged, a serialized instance can still be read back into this class.
     */
    private static final long serialVersionUID = -2208420713387406226L;

    /**
     * Constructors forward their arguments unchanged to EventProcessorException.
     */
    public CreateException() {
        super();
    }

    public CreateException(String message) {
        super(message);
    }

    public CreateException(Throwable cause) {
        super(cause);
    }

    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * These four overloads also attach the Event tied to the failure, with or without a message
     * and cause.
     */
    public CreateException(Event event) {
        super(event);
    }

    public CreateException(String message, Event event) {
        super(message, event);
    }

    public CreateException(String message, Throwable cause, Event event) {
        super(message, cause, event);
    }

    public CreateException(Throwable cause, Event event) {
        super(cause, event);
    }
}
