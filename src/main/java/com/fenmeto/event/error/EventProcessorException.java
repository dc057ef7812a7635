/*
 * Signals a processing failure and can carry the event being handled and the name of the handler
 * involved.
 */
package com.fenmeto.event.error;

import com.fenmeto.event.Event;

public class EventProcessorException extends Exception {

    private static final long serialVersionUID = 7510702798689581020L;

    private Event event;
    private String handlerName;

    /**
     * Constructors without an event argument leave getEventCause returning null.
     */
    public EventProcessorException() {
    }

    public EventProcessorException(String message) {
        super(message);
    }

    public EventProcessorException(Throwable cause) {
        super(cause);
    }

    public EventProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Carries only the event, so the message and cause stay null.
     */
    public EventProcessorException(Event event) {
        this.event = event;
    }

    public EventProcessorException(String message, Event event) {
        super(message);
        this.event = event;
    }

    public EventProcessorException(Throwable cause, Event event) {
        super(cause);
        this.event = event;
    }

    public EventProcessorException(String message, Throwable cause, Event event) {
        super(message, cause);
        this.event = event;
    }

    public Event getEventCause() {
        return event;
    }

    public String getHandlerName() {
        return handlerName;
    }

    /**
     * No constructor takes the handler name, so it stays null unless it is set here after
     * construction.
     */
    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }
}
