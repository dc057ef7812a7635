/*
 * JMX management interface for one worker thread's queue size, completed count and job
 * descriptions.
 */
package com.fenmeto.thread.jmx;

import java.util.Map;

public interface IWorkerThreadMBean {

    public int numberOfJobsInQueue();

    public int numberOfJobsCompleted();

    public Map<String, Object> describeCurrentJob();

    public String describeJobQueue();

    public String describeLastJobProcessed();
    
    public String getThreadName();
}
