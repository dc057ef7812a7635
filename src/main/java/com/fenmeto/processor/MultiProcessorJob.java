/*
 * Carries a queued job through the thread manager together with the processor that will run it and
 * the handler index the worker passes to that processor's processEvent.
 */
package com.fenmeto.processor;

import com.fenmeto.thread.WorkerJob;

/**
 A job to be processed
 */
public class MultiProcessorJob extends WorkerJob {
	
	private static final long serialVersionUID = -7910167745492782193L;

	private Processor processor;
	
	/**
	 * Stays zero unless set, matching the index used when no handler is chosen.
	 */
	private int handlerIndex = 0;

	
	/**
	 The ctor
	 */
	public MultiProcessorJob() {
		
	}
	
	
	public Processor getProcessor() {
		return processor;
	}
	public void setProcessor(Processor processor) {
		this.processor = processor;
	}
	public int getHandlerIndex() {
		return handlerIndex;
	}
	public void setHandlerIndex(int handlerIndex) {
		this.handlerIndex = handlerIndex;
	}
	
}
