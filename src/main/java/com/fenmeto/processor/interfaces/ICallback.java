package com.fenmeto.processor.interfaces;

import com.fenmeto.processor.ProcessorJob;

/**
 * Callback interface invoked by the EventProcessor post to the event being processed
 * 
 */
public interface ICallback {
    /**
     * Callback when the job completed during normal or abandon
     * 
     * @param job
     *            the {@link ProcessorJob}
     */
    void callbackJobCompleted(ProcessorJob job);

    /**
     * Callback that the job processing started
     * 
     * @param job
     *            the {@link ProcessorJob}
     */
    void callbackJobStarted(ProcessorJob job);
}
