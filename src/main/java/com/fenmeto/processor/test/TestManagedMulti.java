/*
 * Load test for ManagedMultiProcessor. It starts an instance under a key from
 * test-multi-config.xml, queues two batches of 1000 sample jobs on the primary processor and waits
 * for completion with a limit of 20000. It always stops the instance in finally.
 */
package com.fenmeto.processor.test;

import com.fenmeto.processor.ManagedMultiProcessor;

/**
 * Tests a managed multi processor
 * 
 */
public class TestManagedMulti {

    public static void main(String[] args) {
        String registerKey = "ManagedMultiProcessor";
        try {
            int numJobs = 1000;
            ManagedMultiProcessor.start(registerKey, Thread
                    .currentThread()
                    .getContextClassLoader()
                    .getResourceAsStream("com/fenmeto/processor/test/test-multi-config.xml"));

            // Every later call fetches the instance again by the same key, which ties these calls
            // to the start above.
            ManagedMultiProcessor.getInstance(registerKey).setIdleDelay(2000L);

            for (int i = 0; i < numJobs; i++) {
                ManagedMultiProcessor.getInstance(registerKey).addJobPrimary(new SampleProcessorJob());
            }
            // This second, identical loop doubles the load to 2000 jobs.
            for (int i = 0; i < numJobs; i++) {
                ManagedMultiProcessor.getInstance(registerKey).addJobPrimary(new SampleProcessorJob());
            }

            ManagedMultiProcessor.getInstance(registerKey).waitForJobCompletion(20000L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Stop is in finally so it runs after both success and failure, here with an argument
            // of 0.
            ManagedMultiProcessor.getInstance(registerKey).stop(0L);
            System.out.println("End");
        }
    }

}
