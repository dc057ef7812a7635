/*
 * Wraps an IPollerJob as a WorkerJob so that a ThreadManager can run it; ThreadedPoller.process
 * sets the job and copies its id.
 */
package com.fenmeto.poller.thread;

import com.fenmeto.poller.IPollerJob;
import com.fenmeto.thread.WorkerJob;

public class ThreadedPollerJob extends WorkerJob {
    private static final long serialVersionUID = 7313009283714877129L;
    private IPollerJob pollerJob;
    
    public IPollerJob getPollerJob() {
        return pollerJob;
    }
    
    public void setPollerJob(IPollerJob pollerJob) {
        this.pollerJob = pollerJob;
    }
}
