/*
 * Test handler that forwards each event to another processor of the same manager, named by its
 * next parameter, instead of sleeping like its parent.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventProcessResult;
import com.fenmeto.event.IGatewayHandler;
import com.fenmeto.event.error.EventProcessorException;

public class SampleGatewayHandler extends SampleHandler implements IGatewayHandler {

    private static final long serialVersionUID = -4920784018717130134L;

    public SampleGatewayHandler(){
        super();
    }

    public EventProcessResult handleEvent(Event event) throws EventProcessorException {
        System.out.println(this.getName() + " handling event " + event.getId());
        this.getParentProcessor().getManager().getEventProcessor(this.getParameter("next")).processEvent(event);
        // Returns STOP where the parent class returns CONTINUE.
        return EventProcessResult.STOP;
    }
}
