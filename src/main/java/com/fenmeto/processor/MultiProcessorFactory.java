package com.fenmeto.processor;

import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.processor.config.MultiProcessorDigester;
import com.fenmeto.processor.config.MultiProcessorManagerConfig;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 Create a new multi processor
 */
public final class MultiProcessorFactory {

	/**
	 Initialise a new multi processor with the xml configuration file provided
	 
	 @param in The configuration file input stream
	 @return The multi processor
	 */
	public MultiProcessor create(final InputStream in) throws EventProcessorException {
		
		MultiProcessor multi = null;
		
		// The configuration is parsed before the processor is constructed, so a bad document fails
		// before any manager is created.
		MultiProcessorManagerConfig pConfig = parseConfig(in);
		multi = new MultiProcessor();
		multi.init(pConfig);
		
		return (multi);
		
	} // end function create
	
	
	/**
	 Return the multi processor configuration from the xml document provided
	 
	 @param in The document input stream
	 @return The configuration
	 */
	protected static MultiProcessorManagerConfig parseConfig(final InputStream in) throws EventProcessorException {
		
		// A new digester is created and initialised for every parse.
		MultiProcessorDigester digester = new MultiProcessorDigester();
		digester.init();
		
		try {
			// I/O and XML parse failures both reach the caller as EventProcessorException.
			return ((MultiProcessorManagerConfig)digester.parse(in));
		} catch (IOException ex) {
			throw new EventProcessorException(ex);
		} catch (SAXException ex) {
			throw new EventProcessorException(ex);
		}
		
	} // end function parseConfig
	
	
}  // end class MultiProcessorFactory
