/*
 * Processor subclass for tests whose exception and emergency-abort hooks do nothing, so both cases
 * are ignored.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventProcessor;

public class SampleProcessor extends EventProcessor {

    private static final long serialVersionUID = 6186818727173807880L;

    public SampleProcessor() {
        super();
    }
    
    protected void handleException(Throwable exception, Event event) {

    }

    protected void handleEmergencyAbort(Event event) {

    }
}
