/*
 * Exception for failures while saving, as declared by IRecoverable.save. It carries any mix of a
 * message, a cause and the Event being processed. Each constructor forwards unchanged to
 * EventProcessorException.
 */
package com.fenmeto.processor.error;

import com.fenmeto.event.Event;
import com.fenmeto.event.error.EventProcessorException;

/**
 * An exception during SAVE processing
 * 
 */
public class SaveException extends EventProcessorException {

    /**
     * Fixed serialization id, so serialized instances stay readable while the class shape stays
     * the same.
     */
    private static final long serialVersionUID = -3091046727226561133L;

    public SaveException() {
        super();
    }

    public SaveException(String message) {
        super(message);
    }

    public SaveException(String message, Throwable cause) {
        super(message, cause);
    }

    public SaveException(Throwable cause) {
        super(cause);
    }

    public SaveException(Event event) {
        super(event);
    }

    public SaveException(String message, Event event) {
        super(message, event);
    }

    public SaveException(String message, Throwable cause, Event event) {
        super(message, cause, event);
    }

    public SaveException(Throwable cause, Event event) {
        super(cause, event);
    }
}
