/*
 * Counts jobs assigned to worker threads minus jobs completed, so that ThreadedPoller can report
 * and wait on outstanding work. Each completion wakes the linked poller's waiters while the poller
 * is running.
 */
package com.fenmeto.poller.thread;

import com.fenmeto.thread.IJobListener;
import com.fenmeto.thread.Job;
import com.fenmeto.thread.ThreadManager;
import com.fenmeto.thread.WorkerThread;

public class ThreadedJobListener implements IJobListener {
    ThreadedPoller poller;
    /**
     * Changed only by the synchronized notify methods and by resetJobs, which sets it back to 0.
     */
    int jobs = 0;
    
    public synchronized void notifyJobAssigned(ThreadManager manager, WorkerThread thread, Job job) {
        jobs++;
    }

    public synchronized void notifyJobCompleted(ThreadManager manager, WorkerThread thread, Job job) {
        jobs--;
        if(this.poller != null && this.poller.isRunning() == true) {
            this.poller.notifyJobCompleted();
        }
    }
    
    public ThreadedPoller getPoller() {
        return poller;
    }

    public void setPoller(ThreadedPoller poller) {
        this.poller = poller;
    }

    public int countJobsRemaining() {        
        return this.jobs;
    }

    public void resetJobs() {
        this.jobs = 0;
        
    }
}
