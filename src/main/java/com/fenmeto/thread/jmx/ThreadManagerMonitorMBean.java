/*
 * Standard MBean interface for ThreadManagerMonitor, named after the implementing class plus MBean
 * as JMX requires.
 */
package com.fenmeto.thread.jmx;

import java.util.Map;

public interface ThreadManagerMonitorMBean {

    public String getName();

    public int numberOfActiveWorkers();

    public int numberOfAssignedJobs();

    public int numberOfWorkersDestroyed();

    public int numberOfWorkersCreated();

    public int numberOfJobsCompleted();

    public Map<String, Object> generateReport();
}
