package com.fenmeto.thread;

// managed attributes for worker allocation
public interface IWorkerAllocator {

	/**
	 * Getters only; worker limits are read here, never changed.
	 */
	int getMinWorkers();

	int getMaxWorkers();

	int getBurstWorkers();

	boolean isExpandable();
}
