/*
 * Sets ProcessorConfig as the config class, then registers the inherited event-processor rules on
 * the given digester.
 */
package com.fenmeto.processor.config;

import com.fenmeto.event.config.EventProcessorDigester;

import org.apache.commons.digester.Digester;

public class ProcessorDigester extends EventProcessorDigester {

	public synchronized void init(Digester digester) {
		this.setProcessorConfigClass(ProcessorConfig.class);
		super.init(digester);
	}
}
