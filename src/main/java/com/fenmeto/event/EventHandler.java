/*
 * Holds the state an EventProcessor works with for each handler: a priority that orders handlers,
 * the position index the processor assigns after sorting, string parameters, an alive flag and
 * accumulated processing time. The processor calls init before use, handleEvent for each event in
 * list order, and destroy at shutdown, while the navigation methods read back through the parent
 * processor's list.
 */
package com.fenmeto.event;

import com.fenmeto.event.error.EventProcessorException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Base class for components which can process an event. EventHandlers may be
 * registered with an <code>EventProcessor</code> which contains the event
 * processing logic. 
 * </p>
 *
 */
public abstract class EventHandler implements Comparable<EventHandler>, Serializable {

	protected int priority;
	/**
	 * Set by EventProcessor.registerEventHandler to the handler's list position after each sort;
	 * getNextHandler and getNextHandlerIndex trust it to match the list.
	 */
	protected int index; 
	protected String name;
	protected Map<String, String> parameters;
	protected EventProcessor parentProcessor;
	protected volatile long totalProcessingTime = 0L;
    /**
     * When false the processor passes over this handler without calling handleEvent; kill and
     * revive toggle it.
     */
    protected boolean alive = true;
    
    
	
	public EventHandler() {
	}
	
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getIndex() {
		return index;
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int compareTo(EventHandler handler) {
		// Sorts ascending by priority: a handler with priority 1 compared to one with 5 returns -4
		// and comes first in the processor's list.
		return priority - handler.getPriority();
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

    public String getParameter(String key) {
        String value = null;
        if(parameters != null) {
            value = parameters.get(key);
        } 
        return value;
    }
    
    public synchronized void addParameter(String key, String value) {
        if(parameters == null) {
            parameters = new HashMap<String, String>();
        }
        parameters.put(key, value);
    }
    
    public boolean isAlive() {
        return alive;
    }
    
    public void kill() {
        this.alive = false;
    }

    public void revive() {
        this.alive = true;
    }
    
    public EventProcessor getParentProcessor() {
		return parentProcessor;
	}

	public void setParentProcessor(EventProcessor parentProcessor) {
		this.parentProcessor = parentProcessor;
	}
	
	public abstract EventProcessResult handleEvent(Event event) throws EventProcessorException;
	
	public abstract void init() throws EventProcessorException;
	public abstract void destroy();

	public long getTotalProcessingTime() {
		return totalProcessingTime;
	}

	public void setTotalProcessingTime(long processingTime) {
		this.totalProcessingTime = processingTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public EventHandler getNextHandler() {
		EventHandler next = null;
		// Relies on the stored index, so with 3 handlers the one at index 2 gets null, as does any
		// handler with no processor.
		if( this.parentProcessor != null && index < parentProcessor.getEventHandlers().size() - 1) {
			next = this.parentProcessor.getEventHandlers().get(index + 1);
		}
		return next;
	}
	
	public EventHandler getPreviousHandler() {
		EventHandler previous = null;
		int index = -1;
		if( this.parentProcessor != null ) {
			// Unlike getNextHandler, this finds the position by searching the list rather than
			// trusting the stored index.
			index = this.parentProcessor.getEventHandlers().indexOf(this);
			if( index > 0 ) {
				previous = this.parentProcessor.getEventHandlers().get(index - 1);
			}
		} 		
		return previous;
	}

	public int getNextHandlerIndex() {
		int next = -1;
		// Gives -1, not an out-of-range index, for the last handler or one with no processor.
		if( this.parentProcessor != null && index < parentProcessor.getEventHandlers().size() - 1) {
			next = index + 1;
		}
		return next;
	}

	public int getPreviousHandlerIndex() {
		return index - 1;
	}

	/**
	 * The processor calls this only when it has a HandlerObserver, and it calls observeEventEnd
	 * from a finally block so each start is matched.
	 */
	void observeEventStart(EventProcessor processor, Event event) {
		processor.getHandlerObserver().registerHandler(this,event,Thread.currentThread());
	}

	void observeEventEnd(EventProcessor processor, Event event) {
		processor.getHandlerObserver().unRegisterHandler(this,event,Thread.currentThread());
	}
}
