package com.fenmeto.processor.test;

import com.fenmeto.processor.ProcessorJob;
import com.fenmeto.processor.interfaces.ICallback;

import org.apache.log4j.Logger;

/**
 * A sample register job lifecycle status callback
 * 
 */
public class SampleCallback implements ICallback {
    /**
     * Logger
     */
    Logger logger = Logger.getLogger(SampleCallback.class);
    /**
     * Number of jobs completed
     */
    private int jobsCompleted = 0;

    /**
     * Number of jobs started
     */
    private int jobsStarted = 0;

    /**
     * Number of jobs added
     */
    private int totalJobs = 0;

    /**
     * @see com.fenmeto.processor.interfaces.ICallback#callbackJobCompleted(ProcessorJob)
     */
    @Override
    public synchronized void callbackJobCompleted(ProcessorJob job) {
        // Synchronized so concurrent callbacks do not lose increments.
        jobsCompleted++;
    }

    /**
     * @see com.fenmeto.processor.interfaces.ICallback#callbackJobStarted(ProcessorJob)
     */
    @Override
    public synchronized void callbackJobStarted(ProcessorJob job) {
        jobsStarted++;
    }

    /**
     * Tests if all of the jobs have completed by simply looking at the number
     * of job completions vs the total number of jobs
     * 
     * @return true if the number of completed jobs has reached the total
     */
    public synchronized boolean finished() {
        // Uses >= rather than ==, so this stays true if more completions arrive than were counted.
        // With totalJobs still 0 it is true at once.
        return (jobsCompleted >= totalJobs);
    }

    public int getTotalJobs() {
        return totalJobs;
    }

    public void setTotalJobs(int totalJobs) {
        // Set this before jobs are added, or finished() can report true early.
        this.totalJobs = totalJobs;
    }

    /**
     * @return the jobsCompleted
     */
    public int getJobsCompleted() {
        return jobsCompleted;
    }

    /**
     * @return the jobsStarted
     */
    public int getJobsStarted() {
        return jobsStarted;
    }
}
