/*
 * Drives a MultiProcessor built from test-multi-config.xml with 5000 sample jobs. A SampleCallback
 * registered as the primary callback handler counts each job's lifecycle. Recovered jobs are added
 * to the expected total before new jobs are queued. The main thread then polls every 100 ms,
 * printing counters until the queue is empty, and finally destroys the processor.
 */
package com.fenmeto.processor.test;

import com.fenmeto.processor.MultiProcessor;
import com.fenmeto.processor.MultiProcessorFactory;

/**
 * A test
 *
 */
public class TestMulti {

    /**
     * Main test method
     * 
     * @param args
     */
    public static void main(String[] args) {
        MultiProcessor multi = null;
        try {
            int numJobs = 5000;
            System.out.println("Processing " + numJobs + " jobs");

            MultiProcessorFactory factory = new MultiProcessorFactory();
            multi =
                    factory.create(Thread
                            .currentThread()
                            .getContextClassLoader()
                            .getResourceAsStream("com/fenmeto/processor/test/test-multi-config.xml"));

            SampleCallback callback = new SampleCallback();
            callback.setTotalJobs(numJobs);
            multi.setPrimaryCallbackHandler(callback);
            // The value returned by recoverFailedJobs is added to the expected total, so 3
            // recovered jobs make it 5003.
            callback.setTotalJobs(callback.getTotalJobs() + multi.recoverFailedJobs());

            for (int i = 0; i < numJobs; i++) {
                multi.addJobPrimary(new SampleProcessorJob());
            }

            // The loop exits on queue size alone; the callback's finished() is never consulted.
            while (multi.getQueueSize() > 0) {
                Thread.sleep(100L);
                // Printed order: callback completed / callback started / expected total / multi
                // jobs assigned / thread manager completed / thread manager assigned.
                System.out.println("Waiting for jobs to finish: " + callback.getJobsCompleted() + "/"
                        + callback.getJobsStarted() + "/" + callback.getTotalJobs() + "/" + multi.getJobsAssigned()
                        + "/" + multi.getThreadManager().getJobsCompleted() + "/"
                        + multi.getThreadManager().getJobsAssigned());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // multi stays null if the factory throws, so destroy is skipped in that case.
            if (multi != null) {
                multi.destroy(0L);
            }
            System.out.println("End");
        }
    }
}
