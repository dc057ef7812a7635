package com.fenmeto.log.hibernate;

/**
 * Lets the recorder skip queries and decide how a stack becomes its grouping key. Equal trace
 * strings merge into one entry.
 */
public interface IQueryRecorderTraceFilter {

    /**
     * Determine if this trace is worth printing or should be ignored.
     * 
     * @param trace
     *            the stack trace.
     * @param query
     *            the query.
     * 
     * @return true if the query record is to be logged.
     */
    boolean isLog(StackTraceElement[] trace, String query);

    /**
     * @param trace
     *            the trace to make into a string.
     * @return a trace string.
     */
    String makeTraceString(StackTraceElement[] trace);
}
