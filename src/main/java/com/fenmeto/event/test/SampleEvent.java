/*
 * Test event with an id that records the handler reported as active and the one reported as
 * completed.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventHandler;

public class SampleEvent implements Event {
    private static final long serialVersionUID = 6420240102022245090L;

    private String id;
    private EventHandler activeHandler;
    private EventHandler completedHandler;

    public SampleEvent(String id) {
        this.id = id;
    }

    public void registerActiveHandler(EventHandler handler) {
        // Each call overwrites the previous handler, so only the latest one is kept.
        this.activeHandler = handler;
    }

    public void registerCompletedHandler(EventHandler handler) {
        this.completedHandler = handler;
    }

    public String getId() {
        return id;
    }

    /**
     * Only subclasses and classes in the same package can read the active handler.
     */
    protected EventHandler getActiveHandler() {
        return activeHandler;
    }

    protected void setId(String id) {
        this.id = id;
    }

    public EventHandler getCompletedHandler() {
        return completedHandler;
    }
}
