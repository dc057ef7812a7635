/*
 * Test job identified by a random GUID. Each lifecycle hook for save, recover, abandon, destroy,
 * remove and close only prints a line naming itself through TestLog. The console output therefore
 * shows the order in which the framework drives a job. initialise does nothing.
 */
package com.fenmeto.processor.test;

import com.fenmeto.processor.ProcessorJob;
import com.fenmeto.util.RandomGUID;

/**
 * A sample job to be processed
 * 
 */
public class SampleProcessorJob extends ProcessorJob {

    private static final long serialVersionUID = -8573871593107370329L;

    /**
     * Creates a job identified by a random GUID
     */
    public SampleProcessorJob() {
        // A fresh GUID per instance keeps the thousands of jobs created by the test drivers from
        // sharing an identifier.
        super(RandomGUID.getInstance().getRandomGUID());
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#beforeSave(String)
     */
    @Override
    public void beforeSave(String path) {
        // The line is prefixed with the class name, for example
        // com.fenmeto.processor.test.SampleProcessorJob: beforeSave called. The path argument is
        // ignored.
        TestLog.log(this, "beforeSave called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#afterSave(String)
     */
    @Override
    public void afterSave(String path) {
        TestLog.log(this, "afterSave called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#afterRecover(String)
     */
    @Override
    public void afterRecover(String path) {
        TestLog.log(this, "afterRecover called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#beforeAbandon(String)
     */
    @Override
    public void beforeAbandon(String path) {
        // beforeAbandon and afterAbandon bracket the abandon path; like the save hooks, they
        // ignore the path.
        TestLog.log(this, "beforeAbandon called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#afterAbandon(String)
     */
    @Override
    public void afterAbandon(String path) {
        TestLog.log(this, "afterAbandon called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#beforeDestroy()
     */
    @Override
    public void beforeDestroy() {
        // The destroy and remove hooks take no path and only log.
        TestLog.log(this, "beforeDestroy called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#afterDestroy()
     */
    @Override
    public void afterDestroy() {
        TestLog.log(this, "afterDestroy called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#afterRemove()
     */
    @Override
    public void afterRemove() {
        TestLog.log(this, "afterRemove called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#beforeRemove()
     */
    @Override
    public void beforeRemove() {
        TestLog.log(this, "beforeRemove called");
    }

    /**
     * @see com.fenmeto.pool.IDisposeable#close()
     */
    @Override
    public void close() {
        // This fulfils the disposal contract named in the see tag; nothing is released here.
        TestLog.log(this, "close called");
    }

    /**
     * @see com.fenmeto.processor.ProcessorJob#initialise()
     */
    @Override
    public void initialise() {}
}
