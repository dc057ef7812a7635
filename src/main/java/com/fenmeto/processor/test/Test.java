/*
 * Single-processor smoke test. It builds an EventProcessorManager from the test-config.xml
 * classpath resource and takes its primary processor. That processor then runs through init,
 * recovery of failed jobs, one sample job and destroy, and the total process time is printed.
 */
package com.fenmeto.processor.test;

import com.fenmeto.event.EventProcessorManager;
import com.fenmeto.processor.MultiEventProcessorFactory;
import com.fenmeto.processor.Processor;

/**
 * Tests the processor framework
 *
 */
public class Test {

    /**
     * Main test method
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            MultiEventProcessorFactory factory = new MultiEventProcessorFactory();
            EventProcessorManager manager = factory.create(Thread
                    .currentThread()
                    .getContextClassLoader()
                    .getResourceAsStream("com/fenmeto/processor/test/test-config.xml"));
            // The cast requires the configured primary processor to be a Processor; otherwise a
            // ClassCastException reaches the catch below.
            Processor processor = (Processor)manager.getPrimaryProcessor();

            // Initialise the processor
            processor.init();

            // Do some event stuff
            processor.recoverFailedJobs();
            // A single job is enough to fire each hook of SampleProcessorJob once on the console.
            processor.processEvent(new SampleProcessorJob());

            // Clean up
            processor.destroy();

            System.out.println("Time Taken: " + processor.getTotalProcessTime() + " milliseconds");
        }
        catch (Exception e) {
            // Any failure is only printed. Because destroy sits inside the try, it is skipped when
            // an earlier step throws.
            e.printStackTrace();
        }
    }
}
