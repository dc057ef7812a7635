/*
 * Runs an event through an ordered list of EventHandlers and lets each returned EventProcessResult
 * decide whether to go on, stop, jump or abort. registerEventHandler keeps the list sorted by
 * priority and renumbers the indices, init starts the optional HandlerObserver and initialises
 * each handler, and destroy finishes the observer and then destroys each handler. processEvent
 * first runs optional maintenance, then loops over live handlers, reporting the start and end of
 * each to the event and the observer and timing it. Subclasses supply handleException and
 * handleEmergencyAbort, and the processor keeps counts and times across calls.
 */
package com.fenmeto.event;

import com.fenmeto.event.error.EventProcessorException;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class EventProcessor implements Serializable {

	private static Logger logger = Logger.getLogger(EventProcessor.class);
	
	private String id;
	/**
	 * Created on the first registerEventHandler and null until then, which processEvent treats as
	 * having no handlers.
	 */
	private List<EventHandler> eventHandlers;
	private EventProcessorManager manager;
	private HandlerObserver handlerObserver;
    private IMaintenanceHandler maintenanceHandler;
	
	/**
	 * lastProcessTime and totalProcessTime are updated in processEvent's finally block, so failed
	 * events count toward them; numProcessed counts only calls that finish without an exception.
	 */
	private long lastProcessTime;
	private long totalProcessTime;
	private long numProcessed = 0L;
    
    private boolean primary = false;
	
	/**
	 * Method that must be implemented by subclasses that will handle system 
	 * exceptions and log them if necessary.
	 * 
	 * @param t
	 *            - The Exception encountered
	 * @param request
	 *            - The Event being proessed at the time of the exception.
	 */
	protected abstract void handleException(Throwable t, Event request);
	
	/**
	 * Method that is called after an emergency event has been announced.  Logging, or 
	 * alerting, or whatever other action should be performed will be performed at this 
	 * point.
	 * 
	 * @param event - the Event that has been announce that may potentially crash
	 * 	the system.
	 */
	protected abstract void handleEmergencyAbort(Event event);
	
	public EventProcessResult processEvent(Event event) throws EventProcessorException {
		
		return processEvent(event, 0);
	}

	/**
	 * Returns the last handler's result, or null when there are no handlers or none is alive;
	 * startHandler lets a caller resume partway, so 2 passes over handlers 0 and 1.
	 */
	public EventProcessResult processEvent(Event event, int startHandler) throws EventProcessorException {
		
		EventProcessResult result = null;
		
		long timeStarted = System.currentTimeMillis();
		try {
			if(eventHandlers != null && eventHandlers.size() > 0) {

                // runMaintenance is asked on every event; a failure inside handleMaintenance is
                // logged and processing goes on, but an exception from runMaintenance itself is
                // not caught here.
                if (this.maintenanceHandler != null && this.maintenanceHandler.runMaintenance(this, event)) {
                    try {
                        this.maintenanceHandler.handleMaintenance(this, event);
                    } catch (Exception e) {
                        logger.error("Error running maintenance", e);
                    }
                }
                
				EventHandler eh = null;				
				if(logger.isDebugEnabled()) {
					logger.debug("The processor "+getId()+" has "+eventHandlers.size()+" handlers");
				}
				
				for(int i = startHandler; i < eventHandlers.size() ; i++) {
					
					eh = eventHandlers.get(i);
                    if (eh.isAlive()) {
                        try {
                            event.registerActiveHandler(eh);

                            long startTime = System.currentTimeMillis();
                            if (logger.isDebugEnabled()) {
                                logger.debug(event.getId() + (": ") + eh.getClass().getName() + " commencing for " + getId());
                            }

                            if (handlerObserver != null) {
                                eh.observeEventStart(this, event);
                            }
                            result = eh.handleEvent(event);
                            long endTime = System.currentTimeMillis();

                            event.registerCompletedHandler(eh);
                            eh.setTotalProcessingTime(eh.getTotalProcessingTime() + (endTime - startTime));

                            if (logger.isDebugEnabled()) {
                                logger.debug(event.getId() + (": ") + eh.getClass().getName() + ": " + result.getResult() + ": " + (endTime - startTime) + "ms");
                            }
                        } finally {
                            // Runs even when handleEvent throws, so the observer sees the end of
                            // every event it saw start; in that case registerCompletedHandler and
                            // the time total are skipped.
                            if (handlerObserver != null) {
                                eh.observeEventEnd(this, event);
                            }
                        }
                    } else {
                        // A handler that is not alive is passed over, so the previous handler's
                        // result is not applied again.
                        continue;
                    }

					// the loop increment follows, so index jumps are set one before their target
					if(EventProcessResult.CONTINUE.equals(result)) {
						continue;
					} else if(EventProcessResult.STOP.equals(result) || EventProcessResult.STOP_AND_CLOSE.equals(result)) {
						break;
					} else if( EventProcessResult.SKIP_TO_LAST.equals(result)) {
						// With 5 handlers this sets i to 3, and the increment then runs handler 4,
						// the last.
						i = eventHandlers.size() - 2;
					} else if( EventProcessResult.SKIP_FORWARD.equals(result)) {
						// From i=1, skipForward(2) gives 3 and then 4, passing over handlers 2 and
						// 3; only a target beyond the last index is pulled back to the last
						// handler.
						i += result.getSteps();
						if( i > eventHandlers.size() - 1) {
							logger.error("Event process result ["+EventProcessResult.SKIP_FORWARD.getResult()+"] indicates a skip to a non existent handler at index ["+i+"].  Skipping to last.");
							i = eventHandlers.size() - 2;
						}
					} else if( EventProcessResult.SKIP_BACKWARD.equals(result)) {
						// From i=3, skipBackward(2) gives 0, so handler 1 runs next and handlers 1
						// to 3 run again.
						i = i - result.getSteps() - 1;
					} else if( EventProcessResult.GOTO_NAME.equals(result)) {
						// A name found at index 0 gives -1 and so a restart at handler 0, while a
						// missing name gives -1 - 1 = -2, which the check below catches.
						i = getHandlerIndexByName(result.getGotoName()) - 1;
						if( i < -1 ) {
							logger.error("Event process result ["+EventProcessResult.GOTO_NAME.getResult()+"] names a non existent handler ["+result.getGotoName()+"].  Skipping to last.");
							i = eventHandlers.size() - 2;
						}
					} else if( EventProcessResult.GOTO_INDEX.equals(result)) {
						// gotoHandlerIndex(2) sets i to 1, so handler 2 runs next.
						i = result.getSteps() - 1;
					} else if( EventProcessResult.EMERGENCY_ABORT.equals(result)) {
						// The subclass reacts before the loop ends; ABANDON and any other
						// unmatched result fall through every branch, so the loop moves to the
						// next handler as it does for CONTINUE.
						handleEmergencyAbort(event);
						break;
					}
					
				}
				
			} else {
				if( event != null ) {
					logger.warn("No event handlers found in processor ["+this.getClass().getName()+"] for event type ["+event.getClass().getName()+"]");
				} else {
					logger.warn("No event handlers found in processor ["+this.getClass().getName()+"] and event was null!");
				}
			}
			
			this.numProcessed++;
			return result;
		} catch (EventProcessorException e) {
			// Only EventProcessorException reaches handleException before being rethrown; runtime
			// exceptions propagate without it.
			handleException(e, event);
			throw e;
		} finally {
            long timeEnded = System.currentTimeMillis(); //time processing completely finished. 
			lastProcessTime = System.currentTimeMillis();
			totalProcessTime += timeEnded - timeStarted;
		}
	}
	
	public synchronized void registerEventHandler(EventHandler handler) {
		if(eventHandlers == null) {
			eventHandlers = new LinkedList<EventHandler>();
		}
		eventHandlers.add(handler);
		handler.setParentProcessor(this);
		// Sorted after every add. Collections.sort is stable, so equal priorities keep
		// registration order. Indices follow the sorted positions.
		Collections.sort(eventHandlers);
		for (int i = 0; i < eventHandlers.size(); i++) {
			eventHandlers.get(i).setIndex(i);
		}
	}
	
	
	
	public synchronized void init() throws EventProcessorException {

		//start up the observer if it exists
		if (handlerObserver != null) {
			logger.info("Starting observer for event processor ["+getId()+"]");
			handlerObserver.start();
		}

		// Statistics restart on each init, before any handler is initialised.
		lastProcessTime = 0L;
		totalProcessTime = 0L;
		numProcessed = 0L;
		
		if(eventHandlers != null) {
			EventHandler eh = null;
			for(int i = 0; i < eventHandlers.size() ; i++) {
				eh = eventHandlers.get(i);
                logger.info("Initialising event handler ["+eh.getName()+"] for event processor ["+getId()+"]");
				// Handlers initialise in priority order, and an exception from one ends the loop,
				// leaving the later handlers uninitialised.
				eh.init();
			}
		}
	}
	
	public synchronized void destroy() {
		if (handlerObserver != null) {
			handlerObserver.finish();
		}
		if(eventHandlers != null) {
			EventHandler eh = null;
			for(int i = 0; i < eventHandlers.size() ; i++) {
				eh = eventHandlers.get(i);
				eh.destroy();
			}
			
		}
	}
	
	public int getHandlerIndexByName(String handlerName) {
		
		// Returns the first handler with that name, or -1 if none has it; handlerName must not be
		// null and handlers must be registered, since both are dereferenced.
		int index = -1;
		EventHandler handler = null;
		for(int i = 0; i < eventHandlers.size(); i++) {
			handler = eventHandlers.get(i);
			if( handlerName.equals(handler.getName())) {
				index = i;
				break;
			}
		}
		
		return index; 
		
	}
	
	public List<EventHandler> getEventHandlers() {
		return eventHandlers;
	}
	
	public void setEventHandlers(List<EventHandler> eventHandlers) {
		// Unlike registerEventHandler, this neither sorts the list nor sets each handler's parent
		// and index, so the list order and those fields must already agree.
		this.eventHandlers = eventHandlers;
	}
	
	public long getLastProcessTime() {
		return lastProcessTime;
	}
	
	public long getNumProcessed() {
		return numProcessed;
	}
	
	public long getTotalProcessTime() {
		return totalProcessTime;
	}
	
	public void setLastProcessTime(long lastProcessTime) {
		this.lastProcessTime = lastProcessTime;
	}
	
	public void setNumProcessed(long numProcessed) {
		this.numProcessed = numProcessed;
	}
	
	public void setTotalProcessTime(long totalProcessTime) {
		this.totalProcessTime = totalProcessTime;
	}
	
	public EventProcessorManager getManager() {
		return manager;
	}

	public void setManager(EventProcessorManager manager) {
		this.manager = manager;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String string) {
		id = string;
	}

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public HandlerObserver getHandlerObserver() {
		return handlerObserver;
	}

	public void setHandlerObserver(HandlerObserver handlerObserver) {
		this.handlerObserver = handlerObserver;
	}

    public IMaintenanceHandler getMaintenanceHandler() {
        return maintenanceHandler;
    }

    public void setMaintenanceHandler(IMaintenanceHandler maintenanceHandler) {
        this.maintenanceHandler = maintenanceHandler;
    }

}
