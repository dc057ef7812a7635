/*
 * Read-only view of a worker thread: its name, job counts, and descriptions of its jobs.
 */
package com.fenmeto.thread;

import java.util.Map;

public interface IManagedWorkerThread {

	String getThreadName();

	int numberOfJobsInQueue();

	int numberOfJobsCompleted();

	Map<String,Object> describeCurrentJob();

	String describeJobQueue();

	String describeLastJobProcessed();
}
