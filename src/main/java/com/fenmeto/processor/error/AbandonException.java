/*
 * Exception for failures on the abandon path. It can carry any mix of a message, a cause and the
 * Event being processed. Each constructor passes its arguments unchanged to the matching
 * EventProcessorException constructor.
 */
package com.fenmeto.processor.error;

import com.fenmeto.event.Event;
import com.fenmeto.event.error.EventProcessorException;

/**
 * An exception occurred during ABANDON PATH processing
 * 
 */
public class AbandonException extends EventProcessorException {

    /**
     * Fixed serialization id, so serialized instances stay readable while the class shape stays
     * the same.
     */
    private static final long serialVersionUID = -4367714778966927106L;

    public AbandonException() {
        super();
    }

    public AbandonException(String message) {
        super(message);
    }

    public AbandonException(Throwable cause) {
        super(cause);
    }

    public AbandonException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The Event variants keep the event that was being handled when abandon failed.
     */
    public AbandonException(Event event) {
        super(event);
    }

    public AbandonException(String message, Event event) {
        super(message, event);
    }

    public AbandonException(Throwable cause, Event event) {
        super(cause, event);
    }

    public AbandonException(String message, Throwable cause, Event event) {
        super(message, cause, event);
    }
}
