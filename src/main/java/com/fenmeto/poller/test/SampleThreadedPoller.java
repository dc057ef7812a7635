/*
 * A ThreadedPoller for tests whose marks return the job unchanged, whose exception handlers print
 * stack traces, and whose start and destroy hooks do nothing.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.IPollerJob;
import com.fenmeto.poller.IPollerJobFactory;
import com.fenmeto.poller.IPollerSource;
import com.fenmeto.poller.thread.ThreadedPoller;

public class SampleThreadedPoller extends ThreadedPoller {
    @Override
    public IPollerJob markInProcess(IPollerJob job, IPollerSource source,
            IPollerJobFactory factory) {
        return job;
    }

    @Override
    public IPollerJob markForPickup(IPollerJob job, IPollerSource source,
            IPollerJobFactory factory) {
        return job;
    }

    @Override
    public void handleException(Exception e, IPollerJob job) {
        e.printStackTrace();
    }
    
    @Override
    public void handleException(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {}

    @Override
    public void destroy() {}

    @Override
    public IPollerJobFactory getJobFactory() {
        // Builds a new 200-job factory on each call; ThreadedPoller.configure calls this and
        // stores the result as the job factory.
        return new SampleJobFactory(200);
    }
}
