/*
 * Holds the settings built by MultiProcessorDigester. The nested event-processor and
 * thread-manager configs arrive through their setters, and the idle handler class names and worker
 * reaping and timing values are set as bean properties.
 */
package com.fenmeto.processor.config;

import com.fenmeto.event.config.EventProcessorManagerConfig;
import com.fenmeto.thread.config.ThreadManagerConfig;

import java.io.Serializable;

public class MultiProcessorManagerConfig implements Serializable {
	private static final long serialVersionUID = -8472558087380093551L;

	/**
	 * Each nested config stays null if its child element is absent, so readers must check before
	 * use.
	 */
	private EventProcessorManagerConfig eventProcessorManagerConfig;
	private ThreadManagerConfig threadManagerConfig;
	/**
	 * Class names are kept as plain strings, null by default; nothing here loads or checks them.
	 */
	private String idleHandlerClass = null;
	private String idleErrorHandlerClass = null;
	/**
	 * Reaping defaults to true. The three long values default to 0 when not configured, and no
	 * unit or range is enforced here.
	 */
	private boolean reapWorkers = true;
	private long reapDelay;
	private long workerJobTimeAllocation;
	private long workerFinishTimeout;

	public EventProcessorManagerConfig getEventProcessorManagerConfig() {
		return this.eventProcessorManagerConfig;
	}

	public void setEventProcessorManagerConfig(EventProcessorManagerConfig eventProcessorManagerConfig) {
		this.eventProcessorManagerConfig = eventProcessorManagerConfig;
	}

	public ThreadManagerConfig getThreadManagerConfig() {
		return this.threadManagerConfig;
	}

	public void setThreadManagerConfig(ThreadManagerConfig threadManagerConfig) {
		this.threadManagerConfig = threadManagerConfig;
	}

	public String getIdleErrorHandlerClass() {
		return this.idleErrorHandlerClass;
	}

	public void setIdleErrorHandlerClass(String idleErrorHandlerClass) {
		this.idleErrorHandlerClass = idleErrorHandlerClass;
	}

	public String getIdleHandlerClass() {
		return this.idleHandlerClass;
	}

	public void setIdleHandlerClass(String idleHandlerClass) {
		this.idleHandlerClass = idleHandlerClass;
	}

	public long getReapDelay() {
		return this.reapDelay;
	}

	public void setReapDelay(long reapDelay) {
		this.reapDelay = reapDelay;
	}

	public boolean isReapWorkers() {
		return this.reapWorkers;
	}

	public void setReapWorkers(boolean reapWorkers) {
		this.reapWorkers = reapWorkers;
	}

	public long getWorkerFinishTimeout() {
		return this.workerFinishTimeout;
	}

	public void setWorkerFinishTimeout(long workerFinishTimeout) {
		this.workerFinishTimeout = workerFinishTimeout;
	}

	public long getWorkerJobTimeAllocation() {
		return this.workerJobTimeAllocation;
	}

	public void setWorkerJobTimeAllocation(long workerJobTimeAllocation) {
		this.workerJobTimeAllocation = workerJobTimeAllocation;
	}
}
