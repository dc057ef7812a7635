package com.fenmeto.event;

import java.io.Serializable;

/**
 * Implementations must be serializable, including any state they keep about registered handlers.
 */
public interface Event extends Serializable {
	/**
	 * Method that the EventProcesser will call to register the EventHandler
	 * that has started to handle this Event. This method will be called
	 * immediately before the EventHandler's handleEvent method is called.
	 * 
	 * @param h
	 *            The EventHandler that has just started handlong this event.
	 */
	public void registerActiveHandler (EventHandler h);

	/**
	 * Method that the EventProcesser will call to register the EventHandler
	 * that has just finished handling this Event. This method will be called
	 * immediately after the EventHandler's handleEvent method is called.
	 * 
	 * @param h
	 *            The EventHandler that has just finished handlong this event.
	 */
	public void registerCompletedHandler (EventHandler h);
	
	/**
	 * EventProcessor prefixes its per-handler debug messages with this id, so its string form
	 * should identify the event.
	 */
	public Object getId();
}
