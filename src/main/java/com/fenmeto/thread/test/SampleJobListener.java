/*
 * Job listener that prints each assignment and completion and keeps a running count of jobs
 * assigned but not yet completed.
 */
package com.fenmeto.thread.test;

import com.fenmeto.thread.IJobListener;
import com.fenmeto.thread.Job;
import com.fenmeto.thread.ThreadManager;
import com.fenmeto.thread.WorkerThread;

public class SampleJobListener implements IJobListener {

    /**
     * Goes up on assignment and down on completion, so it returns to zero once every assigned job
     * has finished.
     */
    int jobs = 0;

    public synchronized void notifyJobAssigned(ThreadManager manager,
            WorkerThread thread, Job job) {
        System.out.println("Job [" + job.getId() + "] assigned to worker ["
                + thread.getName() + "]");
        jobs++;
    }

    public synchronized void notifyJobCompleted(ThreadManager manager,
            WorkerThread thread, Job job) {
        System.out.println("Job [" + job.getId() + "] completed by worker ["
                + thread.getName() + "]");
        jobs--;

    }

    public int countJobsRemaining() {
        return jobs;
    }

    public void resetJobs() {
        jobs = 0;
    }
}
