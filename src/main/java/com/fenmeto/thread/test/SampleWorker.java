/*
 * Demonstration worker that handles each job by logging its "text" configuration parameter and
 * sleeping for a random time. The lifecycle hooks only log or print stack traces.
 */
package com.fenmeto.thread.test;

import com.fenmeto.thread.Job;
import com.fenmeto.thread.WorkerThread;
import com.fenmeto.thread.WorkerThreadException;

import java.util.Map;

public class SampleWorker extends WorkerThread {

    public SampleWorker(){
        super();
    }

    public SampleWorker(String name) {
        super(name);
    }

    protected void processJob(Job job) throws WorkerThreadException {
        try {
            // Math.random() is below 1, so times 1000 and rounded it gives 0 to 1000, halved by
            // integer division to 0 to 500 ms; for example 0.637 gives 637, then 318.
            long sleep = Math.round(Math.random() * 1000) / 2;
            com.fenmeto.processor.test.TestLog.log(this,getConfigParam("text") + " [" + sleep + "]");
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            // An interrupt during the sleep surfaces as a WorkerThreadException that wraps the
            // InterruptedException.
            throw new WorkerThreadException(e);
        }
    }

    protected void handleException(Throwable ex, Job job) {
        ex.printStackTrace();

    }

    protected void reportException(Throwable ex, Job job) {
        ex.printStackTrace();
    }

    protected void close() {
        com.fenmeto.processor.test.TestLog.log(this,"close called");
    }

    public void doFinish() throws WorkerThreadException {
        com.fenmeto.processor.test.TestLog.log(this,"doFinish called");
    }

    public void initWorker(Map<String, String> configuration)
            throws WorkerThreadException {
        com.fenmeto.processor.test.TestLog.log(this,"initWorker called");
    }
}
