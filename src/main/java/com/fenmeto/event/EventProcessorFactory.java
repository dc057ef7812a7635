package com.fenmeto.event;

import com.fenmeto.event.config.EventHandlerConfig;
import com.fenmeto.event.config.EventProcessorConfig;
import com.fenmeto.event.config.EventProcessorDigester;
import com.fenmeto.event.config.EventProcessorManagerConfig;
import com.fenmeto.event.error.EventProcessorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Factory for a complete EventProcessorManager and all associated framework components.
 * 
 * This class builds and wires together a EventProcessorManager from the supplied meta data.
 */
public class EventProcessorFactory {

	static Logger logger;
	protected EventProcessorDigester digester;

	/**
	 * Initialise.
	 */
	public EventProcessorFactory() {
		// A new digester is built per factory instance; the static logger below is reassigned on
		// every construction and is shared by all instances.
		digester = new EventProcessorDigester();
		logger = Logger.getLogger(this.getClass());
	}

	/**
	 * Create a new EventProcessorManager defined by the supplied xml mapping.
	 * 
	 * @param in xml stream containing meta-data for the framework
	 * @return the EventProcessorManager as defined by the supplied mapping data
	 * @throws EventProcessorException
	 */
	public EventProcessorManager create(InputStream in) throws EventProcessorException {
		try {
			// The rules are installed afresh before every parse, so one factory can read several
			// streams in turn and config classes set on the digester take effect.
			digester.getRules().clear();
			digester.init();
			// The root object must be an EventProcessorManagerConfig; any other root type raises
			// an unwrapped ClassCastException.
			EventProcessorManagerConfig config = (EventProcessorManagerConfig) digester.parse(in);
			return create(config);
		} catch (IOException e) {
			// IO and SAX failures both reach the caller as EventProcessorException, with the
			// original cause kept.
			throw new EventProcessorException(e);
		} catch (SAXException e) {
			throw new EventProcessorException(e);
		}
	}

	/**
	 * Build a new EventProcessorManager from the supplied mapping meta data.
	 * 
	 * @param config the meta-data describing the manager to build
	 * @return a newly built EventProcessorManager as defined by <code>config</code>
	 * @throws EventProcessorException
	 */
	public EventProcessorManager create(EventProcessorManagerConfig config) throws EventProcessorException {
		EventProcessor processor = null;
		EventProcessorManager manager;
		manager = new EventProcessorManager();
		manager.setName(config.getName());
		List<EventProcessorConfig> processors = config.getProcessors();
		// With a null processor list the manager is returned with no map at all, because
		// addProcessor creates the map on first use.
		if (processors != null) {
			for (EventProcessorConfig c : processors) {
				processor = getProcessor(c);
				// The manager is attached before registration; processors sharing a name replace
				// earlier ones under the same key.
				processor.setManager(manager);
				manager.addProcessor(processor.getId(), processor);
			}
		}
		return manager;
	}

	/**
	 * Build an Event Processor from the Event meta data passed in.
	 * 
	 * @param config the Processor meta data
	 * @return the initialised Processor as configured.
	 * @throws EventProcessorException if issues arise instantiating the objects configured in <code>config</code>
	 */
	@SuppressWarnings("unchecked")
	public EventProcessor getProcessor(EventProcessorConfig config) throws EventProcessorException {
		try {
			// The configured type needs an accessible no-argument constructor; a class that is not
			// an EventProcessor gives an unwrapped ClassCastException.
			EventProcessor processor = (EventProcessor) Class.forName(config.getType()).newInstance();
			processor.setId(config.getName());
			processor.setPrimary(config.isPrimary());
			if (config.getHandlers() != null) {
				Vector<EventHandler> handlers = getHandlers(processor, config);
				// Collections.sort is stable, so handlers that compare equal keep their configured
				// order. Indices are assigned only after sorting: three handlers get 0, 1 and 2 in
				// sorted order.
				Collections.sort(handlers);
				int index = 0;
				Iterator<EventHandler> i = handlers.iterator();
				while (i.hasNext()) {
					EventHandler handler = i.next();
					handler.setIndex(index);
					index += 1;
				}
				// When no handlers are configured, setEventHandlers is never called.
				processor.setEventHandlers(handlers);
			}

			if (config.getObserverConfig() != null) {
				// The observer thread is created here but not started.
				HandlerObserver observer = new HandlerObserver("EventProcessor Observer for [" + processor.getId() + "]");
				// Both timings are strings in milliseconds; a null or non-numeric value throws an
				// unwrapped NumberFormatException.
				observer.setMaxRunTime(Long.parseLong(config.getObserverConfig().getMaxRunTime()));
				observer.setCheckTime(Long.parseLong(config.getObserverConfig().getCheckTime()));
				processor.setHandlerObserver(observer);
			}

			if (config.getMaintenanceHandlerConfig() != null) {
				IMaintenanceHandler maintenanceHandler = (IMaintenanceHandler) Class.forName(config.getMaintenanceHandlerConfig().getType()).newInstance();
				// The maintenance handler is initialised from its own config before it is
				// attached.
				maintenanceHandler.init(config.getMaintenanceHandlerConfig());
				processor.setMaintenanceHandler(maintenanceHandler);
			}
			return processor;
		} catch (InstantiationException e) {
			throw new EventProcessorException(e);
		} catch (IllegalAccessException e) {
			throw new EventProcessorException(e);
		} catch (ClassNotFoundException e) {
			throw new EventProcessorException(e);
		}
	}

	/**
	 * Initialise all EventHandlers under the supplied Processor.
	 * 
	 * @param processor the EventProcessor associated with the EventHandlers to be initialised.
	 * @param config processor configuration containing the instruction on which EventHandlers to attach to the processor and how to initialise them.
	 * @return the vector of EventHandlers start associated with the EventProcessors
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	private Vector<EventHandler> getHandlers(EventProcessor processor, EventProcessorConfig config) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Vector<EventHandler> handlers = null;
		EventHandler handler = null;
		if (config.getHandlers() != null) {
			// The vector is sized to the configured handler count.
			handlers = new Vector<EventHandler>(config.getHandlers().size());
			for (EventHandlerConfig c : config.getHandlers()) {
				handler = (EventHandler) Class.forName(c.getType()).newInstance();

				handler.setName(c.getName());
				handler.setPriority(c.getPriority());
				// Each handler is linked to its processor before any parameters are added.
				handler.setParentProcessor(processor);
				if (c.getParameters() != null) {
					String key = null;
					Collection<String> keys = c.getParameters().keySet();
					Iterator<String> i = keys.iterator();
					while (i.hasNext()) {
						key = i.next();
						handler.addParameter(key, c.getParameters().get(key));
					}
				}
				handlers.add(handler);
			}
		}
		// Null is returned only when no handlers are configured, a case the caller already
		// excludes.
		return handlers;
	}

}
