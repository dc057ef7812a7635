/*
 * JMX MBean that exposes a thread manager's counters, name and report by passing each call to the
 * IManagedThreadManager given at construction. It keeps no state of its own, so every value read
 * reflects the manager at the moment of the call.
 */
package com.fenmeto.thread.jmx;

import com.fenmeto.thread.IManagedThreadManager;

import java.util.Map;

public class ThreadManagerMonitor implements ThreadManagerMonitorMBean {

    private final IManagedThreadManager managedThreadManager;

    /**
     * A null manager is not checked here and would only fail on the first attribute read.
     */
    public ThreadManagerMonitor(IManagedThreadManager managedThreadManager) {
        this.managedThreadManager = managedThreadManager;
    }

    public int numberOfActiveWorkers() {
        return managedThreadManager.numberOfActiveWorkers();
    }

    public int numberOfAssignedJobs() {
        return managedThreadManager.numberOfAssignedJobs();
    }

    public int numberOfWorkersDestroyed() {
        return managedThreadManager.numberOfWorkersDestroyed();
    }

    public int numberOfWorkersCreated() {
        return managedThreadManager.numberOfWorkersCreated();
    }

    public int numberOfJobsCompleted() {
        return managedThreadManager.numberOfJobsCompleted();
    }

    public String getName() {
        return managedThreadManager.getName();
    }

    public Map<String, Object> generateReport() {
        return managedThreadManager.generateReport();
    }
}
