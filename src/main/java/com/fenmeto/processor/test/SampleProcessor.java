/*
 * Minimal Processor subclass used by the test drivers. Its exception hooks only print the stack
 * trace to stderr. Its emergency-abort and post-recovery purge hooks only write a line through
 * TestLog and leave the job untouched.
 */
package com.fenmeto.processor.test;

import com.fenmeto.event.Event;
import com.fenmeto.processor.Processor;
import com.fenmeto.processor.ProcessorJob;

/**
 * A sample processor
 * 
 */
public class SampleProcessor extends Processor {

    private static final long serialVersionUID = -7131210077794098031L;

    /**
     * @see com.fenmeto.processor.Processor#handleEmergencyAbort(ProcessorJob)
     */
    @Override
    public void handleEmergencyAbort(ProcessorJob job) {
        TestLog.log(this, "Emergency abort called");
    }

    /**
     * @see com.fenmeto.processor.Processor#handleCriticalException(java.lang.Throwable, ProcessorJob)
     */
    @Override
    public void handleCriticalException(Throwable ex, ProcessorJob job) {
        // Critical exceptions get the same handling as ordinary ones here: a printed stack trace
        // and nothing more.
        ex.printStackTrace();
    }

    /**
     * @see com.fenmeto.processor.Processor#handleException(java.lang.Throwable, com.fenmeto.processor.ProcessorJob)
     */
    @Override
    public void handleException(Throwable ex, ProcessorJob job) {
        ex.printStackTrace();
    }

    /**
     * @see com.fenmeto.processor.Processor#purgeAfterRecovery(ProcessorJob)
     */
    @Override
    public void purgeAfterRecovery(ProcessorJob job) {
        // No files or job state are removed here; the line only shows on the console when the
        // purge hook fires.
        TestLog.log(this, "Purge Job called");
    }

    /**
     * @see com.fenmeto.event.EventProcessor#handleException(java.lang.Throwable, com.fenmeto.event.Event)
     */
    @Override
    protected void handleException(Throwable ex, Event event) {
        // This overload takes an Event rather than a ProcessorJob and comes from the
        // EventProcessor superclass. It is protected, unlike the job-based hooks.
        ex.printStackTrace();
    }

}
