/*
 * Test handler that prints each event, sleeps to simulate work and lets processing continue. Its
 * init and destroy only print the handler's name.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventHandler;
import com.fenmeto.event.EventProcessResult;
import com.fenmeto.event.error.EventProcessorException;

public class SampleHandler extends EventHandler {

    private static final long serialVersionUID = -6992140881730260261L;
    
    public SampleHandler() {
        super();
    }

    public EventProcessResult handleEvent(Event event) throws EventProcessorException {
        System.out.println(this.getName() + " handling event " + event.getId());
        try {
            // A DelayEvent sets its own sleep, for example 6000 ms for a six-second pause. Any
            // other event sleeps 100 ms.
            if (event instanceof DelayEvent) {
                Thread.sleep(((DelayEvent) event).getDelay());
            } else {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // An interruption is wrapped, so callers see it as a processing failure.
            throw new EventProcessorException(e);
        }
        return EventProcessResult.CONTINUE;
    }

    public void init() {
        System.out.println("Init " + this.getName());
    }

    public void destroy() {
        System.out.println("Destroy " + this.getName());
    }
}
