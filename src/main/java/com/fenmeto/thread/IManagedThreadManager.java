package com.fenmeto.thread;

import java.util.Map;

/**
 * Managed view of thread manager for simple extraction of data.
 */
public interface IManagedThreadManager {

    String getName();

	int numberOfActiveWorkers();

	int numberOfAssignedJobs();

	int numberOfWorkersDestroyed();

	int numberOfWorkersCreated();

	int numberOfJobsCompleted();

	/**
	 * The manager's figures returned as a single map keyed by name.
	 */
	Map<String,Object> generateReport();
}
