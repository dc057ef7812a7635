package com.fenmeto.processor.interfaces;

import java.io.File;

/**
 * Interface for flushing unwanted abandoned jobs
 * 
 */
public interface IAbandonedJobPurger {

    /**
     * Callback notification occurring when an abandon error occurred
     * 
     * @param ex
     *            the exception
     */
    void handleAbandonError(Throwable ex);

    /**
     * Callback notification occurring when an abandon warning occurred
     * 
     * @param ex
     *            the exception
     */
    void handleAbandonWarning(Throwable ex);

    /**
     * Callback notification for information message
     * 
     * @param message
     *            the log message
     */
    void logInfo(String message);

    /**
     * Callback notification for error message
     * 
     * @param message
     *            the log message
     */
    void logError(String message);

    /**
     * Callback notification for warning message
     * 
     * @param message
     *            the log message
     */
    void logWarn(String message);

    /**
     * Callback notification for debug message
     * 
     * @param message
     *            the log message
     */
    void logDebug(String message);

    /**
     * Callback that determines if the passed directory should be purged or
     * not
     * 
     * @param file
     *            a java.io.File containing the directory and the timestamp
     *            of when the directory was recovered
     * @return true if the directory should be purged
     * @throws Exception
     */
    boolean purge(File file) throws Exception;
}
