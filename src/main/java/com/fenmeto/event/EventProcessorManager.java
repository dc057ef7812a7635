package com.fenmeto.event;

import com.fenmeto.event.error.EventProcessorException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manager for a group of EventProcessors
 * 
 * @see EventProcessor
 */
public class EventProcessorManager implements Serializable {

	private static final long serialVersionUID = -7234729770585882142L;

	static Logger logger = Logger.getLogger(EventProcessorManager.class);

	private String name;

	private Map<String, EventProcessor> eventProcessors;

	private EventProcessor primaryProcessor;

	public EventProcessorManager() {
		super();
		// The shared static logger is replaced with one named for the runtime class, so subclasses
		// log under their own name.
		logger = Logger.getLogger(this.getClass());
	}

	/**
	 * Initialise all the registered processors
	 * 
	 * @throws EventProcessorException
	 */
	public synchronized void init() throws EventProcessorException {
		// Every processor is initialised even if an earlier one fails; only the last failure is
		// rethrown, and earlier ones are dropped.
		EventProcessor ep = null;
		EventProcessorException ex = null;
		if (eventProcessors != null) {
			Iterator<EventProcessor> i = eventProcessors.values().iterator();
			while (i.hasNext()) {
				ep = i.next();
				try {
					logger.info("Initialising event processor [" + ep.getId() + "]");
					ep.init();
				} catch (EventProcessorException e) {
					ex = e;
				}
			}
		}
		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * clean up resources.
	 */
	public synchronized void destroy() {
		EventProcessor ep;
		if (eventProcessors != null) {
			Iterator<EventProcessor> i = eventProcessors.values().iterator();
			while (i.hasNext()) {
				ep = i.next();
				// Failures are not caught here, so a runtime exception from one processor stops
				// the rest from being destroyed.
				ep.destroy();
			}
		}
	}

	/**
	 * Find the EventProcessor with an associated handler of the specified name.
	 * 
	 * If a duplicate handler name exists, only the first encountered will be recovered.
	 * 
	 * @param handlerName name of the handler we are trying to recover the processor for.
	 * @return The processor with the handler identified by <code>handlerName</code>
	 */
	public EventProcessor getProcessorByHandlerName(final String handlerName) {
		EventProcessor processor = null;
		// -1 is the "not found" value from getHandlerIndexByName; the loop stops at the first
		// processor in registration order that holds the name.
		int index = -1;
		if (eventProcessors != null && eventProcessors.size() > 0) {
			Iterator<EventProcessor> i = eventProcessors.values().iterator();
			while (i.hasNext() && index == -1) {
				processor = i.next();
				index = processor.getHandlerIndexByName(handlerName);
			}
		}
		// Processor still refers to the last one examined, so it is cleared when no match was
		// found. An empty or absent map also returns null.
		if (index == -1) {
			processor = null;
		}
		return processor;
	}

	/**
	 * Add an event processor to the collection of management configured EventProcessors.
	 * 
	 * @param key identifier within the collection
	 * @param processor the processor we want to add to the collection
	 */
	public synchronized void addProcessor(String key, EventProcessor processor) {
		if (eventProcessors == null) {
			// Created lazily as a synchronized, insertion-ordered map, so init, destroy and
			// handler lookup visit processors in the order they were added.
			eventProcessors = Collections.synchronizedMap(new LinkedHashMap<String, EventProcessor>());
		}
		if (processor.isPrimary()) {
			// When several processors are marked primary, the last one added wins.
			primaryProcessor = processor;
		}
		eventProcessors.put(key, processor);
	}

	/**
	 * Recover the EventProcessor with the specified id, or null if no such processor configured.
	 * 
	 * @param key the id of the processor we want to recover
	 * @return the EventProcessor with the specified id, or null if no such processor configured.
	 */
	public EventProcessor getEventProcessor(String key) {
		// The map exists only after addProcessor or setEventProcessors; before that this throws
		// NullPointerException.
		return eventProcessors.get(key);
	}

	/**
	 * Recover all EventProcessors in this collection
	 * 
	 * @return a Map with the index being the identifier of the processor and the value the instance of the configured processor.
	 */
	public Map<String, EventProcessor> getEventProcessors() {
		// The live map is returned, so changes made through it affect this manager.
		return eventProcessors;
	}

	public Collection<EventProcessor> getEventProcessorCollection() {
		return eventProcessors.values();
	}

	public void setEventProcessors(Map<String, EventProcessor> eventProcessors) {
		// Replacing the map does not update primaryProcessor.
		this.eventProcessors = eventProcessors;
	}

	/**
	 * Get the name of the collection
	 * 
	 * @return the name of the collection of EventProcessors
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this collection
	 * 
	 * @param string the name to assign to this collection of processors
	 */
	public void setName(String string) {
		name = string;
	}

	public EventProcessor getPrimaryProcessor() {
		return primaryProcessor;
	}

	public EventProcessor getProcessor(String key) {
		return eventProcessors.get(key);
	}

}
