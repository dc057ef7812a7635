package com.fenmeto.processor.test;

/**
 * A test logging utility
 * 
 */
public final class TestLog {
    /**
     * Log a message to stdout
     * 
     * @param caller
     *            the calling object
     * @param log
     *            the message to log
     */
    public static final void log(Object caller, String log) {
        System.out.println(caller.getClass().getName() + ": " + log);
    }
}
