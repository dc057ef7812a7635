package com.fenmeto.event;

import com.fenmeto.event.config.MaintenanceHandlerConfig;
import com.fenmeto.event.error.EventProcessorException;

/**
 * Interface for classes that handle the running and successful shutdown of given Event Processor
 */
public interface IMaintenanceHandler {

	/**
	 * This method determines if an event can be safely passed to its intended audience.
	 * 
	 * Typically, these maintenance methods will be configured on events that need to be processed by contiguous lines of event handling infrastructure and during certain maintenance conditions, as they will impact the
	 * state of the infrastructure. Specifically Transactional Event Handling. If true is returned from this method, the <code>handleMaintenance</code> method is called to process the event.
	 * 
	 * @param processor the processor we want to process the supplied event.
	 * @param event the event to process
	 * @return true if the supplied event should be processed by the <code>handleMaintenance</code> method, false otherwise.
	 */
	boolean runMaintenance(EventProcessor processor, Event event);

	/**
	 * Handle processing of an event. This is differs from normal event processing and actually processes the event.
	 * 
	 * Typically, these maintenance methods will be configured on events that need to be processed by contiguous lines of event handling infrastructure and during certain maintenance conditions, as they will impact
	 * the state of the infrastructure. Specifically Transactional Event Handling.
	 * 
	 * @param processor the processor we want to process the supplied event.
	 * @param event the event to process
	 */
	void handleMaintenance(EventProcessor processor, Event event)
			throws EventProcessorException;

	/**
	 * Initialise from the provided meta data
	 * 
	 * @param config the maintenance handler meta data
	 */
	void init(MaintenanceHandlerConfig config);

}
