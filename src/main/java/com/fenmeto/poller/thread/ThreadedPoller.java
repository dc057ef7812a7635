/*
 * Runs each polled job on a ThreadManager's worker threads instead of the polling thread, and lets
 * a caller block until those jobs finish. process wraps each job for the manager. A
 * ThreadedJobListener registered with the manager counts outstanding jobs and calls
 * notifyJobCompleted, which wakes waitForProcessCompletion; the wait and the wake-up share this
 * object's monitor. start brings the manager up before the poller, and stop takes it down after
 * the poller. A timeout, or a leftover count before a poll, purges the manager's jobs.
 */
package com.fenmeto.poller.thread;

import com.fenmeto.poller.AbstractPoller;
import com.fenmeto.poller.IPollerJob;
import com.fenmeto.poller.IPollerJobFactory;
import com.fenmeto.poller.config.IPollerConfig;
import com.fenmeto.poller.error.PollerException;
import com.fenmeto.thread.ThreadManager;
import com.fenmeto.thread.ThreadManagerException;

import org.apache.log4j.Logger;

public abstract class ThreadedPoller extends AbstractPoller {
    
    private final Logger logger = Logger.getLogger(ThreadedPoller.class);
    /**
     * Must be set, as ThreadedPollerFactory does, before start, stop, process, handleTimeout or
     * waitForProcessCompletion is called, since they use it without a null check.
     */
    ThreadManager manager;
    
    @Override
    public final void process(IPollerJob job) throws PollerException {
        ThreadedPollerJob tJob = new ThreadedPollerJob();
        tJob.setPollerJob(job);
        tJob.setId(job.getId());
        try {
            // Once the manager is stopping, the job is dropped without error.
            if(manager.isStopping() == false) {
                manager.addJob(tJob);
            }
        } catch(ThreadManagerException e) {
            throw new PollerException(e);
        }
    }

    @Override
    public int getJobsRemaining() {
        if(manager != null && manager.getJobListener() != null) {
            return manager.getJobListener().countJobsRemaining();
        } else {
            return 0;
        }
    }

    @Override
    public void handleTimeout() {
        int purged = manager.purgeAllJobs();
        logger.warn("Purged ["+purged+"] jobs from all workers during handling of timeout.");
    }
    
    @Override
    public void prepareForPoll() {
        int jobsRemaining = getJobsRemaining();
        
        if(jobsRemaining != 0) {
            logger.warn("Job count not equal to 0 prior to starting poll! Setting to 0.");
            manager.purgeAllJobs();
        }
    }
    
    @Override
    public long waitForProcessCompletion(long timeout) throws PollerException {
        long waited = 0;
        
        if(manager.getJobListener() == null || this.isRunning() == false) {
            // we shouldn't wait because there is nothing to wait for.
            return waited;
        }
        
        int jobs = manager.getJobListener().countJobsRemaining();
        
        long incrementalTime = timeout;        
        long totalTime = 0;
        long time = 0;
        int loops = 10;
        // Splits the timeout into ten slices, so 60000 ms gives waits of up to 6000 ms each. A
        // timeout of 0 gives 0 here; the default below then applies, and the loop has no time
        // limit.
        incrementalTime= timeout / loops;
        
        if(incrementalTime <= 0) {
            // default to 20 seconds
            incrementalTime = 20000;
        }
        
        // Ends when no jobs remain, when the elapsed time reaches the timeout, or when the poller
        // stops. A notifyJobCompleted or stop call wakes the wait early, so a pass can be shorter
        // than one slice.
        while(jobs > 0 && (timeout == 0 || totalTime < timeout) && isRunning()) {            
            try {
                time = System.currentTimeMillis();
                /* The job count is checked and wait() entered while holding the lock, so a
                 * notifyJobCompleted() from the last job cannot slip in between the check
                 * and the wait.
                 */
                synchronized (this) { 
                    jobs = manager.getJobListener().countJobsRemaining();
                    if(jobs > 0) {
                        wait(incrementalTime);
                    } 
                    totalTime += (System.currentTimeMillis() - time);
                }
            } catch(InterruptedException ie) {
                throw new PollerException(ie);
            }
        }
        
        // Only a positive timeout can fail. The count is read again in case the last jobs finished
        // during the final slice, and any remaining jobs are purged before the exception is
        // thrown.
        if(timeout > 0 && totalTime >= timeout) {
            /* do we need to double-check here that jobs == 0? Ideally it has been taken care 
             * of above by notifyJobCompleted().  We may want to prevent unnecessarily entering 
             * this section...
             */    
            jobs = manager.getJobListener().countJobsRemaining();
            if(jobs > 0) {
                handleTimeout();
                throw new PollerException("Timeout ["+timeout+"] waiting for poller jobs to complete " +
                        "in ["+getName()+"].  [" +jobs+"] jobs remain." +
                        jobs+" jobs have been purged");   
            }         
         }
        
        return totalTime;
    }
    
    public synchronized void notifyJobCompleted() {
         notifyAll();
    }

    public ThreadManager getManager() {
        return manager;
    }

    public void setManager(ThreadManager manager) {
        this.manager = manager;
    }
    
    @Override
    public synchronized void start() throws PollerException {
        try {
            // The manager starts first, so worker threads exist before polling begins; if it
            // fails, the poller itself is not started.
            manager.start();
        } catch (ThreadManagerException e) {            
            throw new PollerException(e);
        }
        super.start();
    }
    
    @Override
    public synchronized void stop(long timeout) { 
        try {
            // The nested finally blocks stop the manager and wake any thread in
            // waitForProcessCompletion even if an earlier step throws.
            super.stop(timeout);
        } finally {
            try {
                manager.stop(timeout);
            } finally {
                notifyAll();
            }
        }
    }
    
    @Override
    public void configure(IPollerConfig config) throws PollerException {
        super.configure(config);
        // The subclass's factory is fetched only after the base configuration has been applied.
        setJobFactory(getJobFactory());
    }
    
    @Override
    public abstract IPollerJobFactory getJobFactory() throws PollerException;
}
