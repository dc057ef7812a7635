package com.fenmeto.processor.interfaces;

/**
 * Callback implemented to handle errors occurring on a Thread
 * 
 */
public interface IErrorHandler {
    /**
     * Callback notification occurring when an error occurred in a Thread
     * 
     * @param ex
     *            the exception
     */
    void handleError(Throwable ex);
}
