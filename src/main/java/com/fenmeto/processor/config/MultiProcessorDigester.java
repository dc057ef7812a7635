/*
 * Registers Commons Digester rules that build a MultiProcessorManagerConfig from a multi-processor
 * element, or from a prefix set by the caller. Its nested event-processor and thread-manager
 * elements are parsed by their own digesters. Each resulting config is then passed to the matching
 * setter on the parent.
 */
package com.fenmeto.processor.config;

import com.fenmeto.config.AbstractDigester;
import com.fenmeto.event.config.EventProcessorDigester;
import com.fenmeto.thread.config.ThreadManagerDigester;

public class MultiProcessorDigester extends AbstractDigester {
	public static final String ROOT_ELEMENT = "multi-processor";

	public void init() {
		// A prefix set before init lets this config sit under another element; otherwise the root
		// element name is used.
		if (this.xmlPrefix == null) {
			this.xmlPrefix = ROOT_ELEMENT;
		}
		this.addObjectCreate(this.xmlPrefix, MultiProcessorManagerConfig.class);
		this.addSetProperties(this.xmlPrefix);

		EventProcessorDigester eventProcessorDigester = new EventProcessorDigester();
		eventProcessorDigester.setXmlPrefix(this.xmlPrefix + "/" + "event-processor");
		eventProcessorDigester.setProcessorConfigClass(ProcessorConfig.class);

		ThreadManagerDigester threadManagerDigester = new ThreadManagerDigester();
		threadManagerDigester.setXmlPrefix(this.xmlPrefix);

		// Both nested digesters add their rules to this same digester instance.
		eventProcessorDigester.init(this);
		threadManagerDigester.init(this);

		this.addSetNext(this.xmlPrefix + "/" + "event-processor", "setEventProcessorManagerConfig");
		this.addSetNext(this.xmlPrefix + "/thread-manager", "setThreadManagerConfig");
	}
}
