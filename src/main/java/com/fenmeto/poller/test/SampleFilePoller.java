/*
 * A FilePoller for tests that prints the name of each file it is asked to process and otherwise
 * does little: exceptions are printed as stack traces, the pickup and in-process marks return the
 * job unchanged, and the lifecycle and timeout hooks are empty. It reports no jobs remaining, and
 * waitForProcessCompletion returns 0 without waiting, so a caller never blocks on it.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.IPollerJob;
import com.fenmeto.poller.IPollerJobFactory;
import com.fenmeto.poller.IPollerSource;
import com.fenmeto.poller.file.FilePoller;

import java.io.File;

import org.apache.log4j.Logger;

public class SampleFilePoller extends FilePoller {
    Logger logger = Logger.getLogger(SampleFilePoller.class);
    
    @Override
    public long waitForProcessCompletion(long timeout) {
        return 0;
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
    public void handleException(Exception e, IPollerJob job) {
        e.printStackTrace();
    }

    @Override
    public IPollerJob markForPickup(IPollerJob job, IPollerSource source,
            IPollerJobFactory factory) {
        return job;
    }

    @Override
    public IPollerJob markInProcess(IPollerJob job, IPollerSource source,
            IPollerJobFactory factory) {
        return job;
    }

    @Override
    public void handleException(Exception e, File file) {
        e.printStackTrace();
    }

    @Override
    public void process(File file) {
        // Output goes to standard output, one file name per line.
        System.out.println(file.getName());
    }

    @Override
    public int getJobsRemaining() {
        return 0;
    }

    @Override
    public void handleTimeout() {}

    @Override
    public void prepareForPoll() {
        
    }
}
