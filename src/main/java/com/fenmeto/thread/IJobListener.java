package com.fenmeto.thread;

/**
 * Notified when a job is assigned or completes.
 *
 */
public interface IJobListener {

	/**
	 * Each call names the manager, the worker and the job involved.
	 */
	void notifyJobAssigned(ThreadManager manager, WorkerThread worker, Job job);

	void notifyJobCompleted(ThreadManager manager, WorkerThread worker, Job job);

    int countJobsRemaining();

    void resetJobs();
}
