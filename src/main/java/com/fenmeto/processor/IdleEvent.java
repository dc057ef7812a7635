package com.fenmeto.processor;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventHandler;

/**
 * Idle Event
 * 
 *
 */
public class IdleEvent implements Event {
    
    /** Serial Version UID */
    private static final long serialVersionUID = 9057591002090739120L;

    /**
     * Constructor
     */
    public IdleEvent() {
        //null
    }
    
    /**
     * Register active handler
     * 
     * @param handler the handler to register
     * 
     * @see com.fenmeto.event.Event#registerActiveHandler(EventHandler)
     */
    public void registerActiveHandler(EventHandler handler) {
        //NO-OP
        
    }

    /**
     * Register completed handler
     * 
     * @param handler the handler to register
     * 
     * @see com.fenmeto.event.Event#registerCompletedHandler(EventHandler)
     */
    public void registerCompletedHandler(EventHandler handler) {
        //NO-OP
        
    }

    /**
     * @return the event id
     */
    public Object getId() {
        // Every IdleEvent has this same id. Handlers passed to the register methods are dropped
        // and never called.
        return "IdleEvent";
    }

}
