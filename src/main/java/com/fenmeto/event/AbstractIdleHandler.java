package com.fenmeto.event;

import com.fenmeto.event.error.EventProcessorException;

/**
 * <p>
 * Base class for event handlers which are used to perform periodic tasks. 
 * If the time between now and the "last process" time is greater than the specified
 * <code>idle time</code> the method <code>processIdleTasks</code> is called.
 * </p>
 */
@Deprecated
public abstract class AbstractIdleHandler extends EventHandler {
    
    public static final String PARAM_IDLE_TIME = "idle-time";
	
	/**
	 * Updated on every event, whether or not the idle tasks ran.
	 */
	protected long lastIdleTime = 0L;
	/**
	 * Starting at 0 means the first event always runs the idle tasks.
	 */
	protected long lastProcessTime = 0L;
	
	//default to 10 minutes
	protected long idleTime = 10*60*1000L;
	
	
	/**
	 * Determines if the handler is idle, checks on the conditions that exist to run the idle
	 * tasks and runs them if necessary. 
	 */
	public EventProcessResult handleEvent(Event event) throws EventProcessorException {
		
		long time = System.currentTimeMillis();
		if(time - lastProcessTime > idleTime) {
			processIdleTasks(event);
			// Taken after the tasks finish, so the interval counts from completion. If
			// processIdleTasks throws, this is not updated and the next event tries again.
			lastProcessTime = System.currentTimeMillis();
		}
		
		lastIdleTime = System.currentTimeMillis();
		return EventProcessResult.CONTINUE;
		
	}
	
	/**
	 * Process whatever tasks must be run to obe complete. This method is called when it has been determined
	 * that the necessary time interval has been exceeded.
	 * @param event - the event that was being processed before this handler was run. 
	 * @throws EventProcessorException if an issue is encountered running the idle tasks.
	 */
	protected abstract void processIdleTasks(Object event) throws EventProcessorException;

    @Override
    public void init() {
        if (getParameter(PARAM_IDLE_TIME) != null) {
            // Value in milliseconds. A non-numeric value throws NumberFormatException.
            idleTime = Long.parseLong(getParameter(PARAM_IDLE_TIME));
        }
    }
	
	@Override
	public void destroy() {
	}
	
}
