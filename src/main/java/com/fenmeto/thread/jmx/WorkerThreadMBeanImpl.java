/*
 * Adapts one IManagedWorkerThread to the IWorkerThreadMBean interface by forwarding each attribute
 * and operation unchanged, so JMX clients see the live worker state.
 */
package com.fenmeto.thread.jmx;

import com.fenmeto.thread.IManagedWorkerThread;

import java.util.Map;

public class WorkerThreadMBeanImpl implements IWorkerThreadMBean {

    /**
     * Held for the bean's lifetime and never cached from, so each read queries the worker
     * directly.
     */
    private final IManagedWorkerThread workerThread;

    public WorkerThreadMBeanImpl(IManagedWorkerThread workerThread) {
        this.workerThread = workerThread;
    }

    public int numberOfJobsInQueue() {
        return workerThread.numberOfJobsInQueue();
    }

    public Map<String, Object> describeCurrentJob() {
        return workerThread.describeCurrentJob();
    }

    public String describeJobQueue() {
        return workerThread.describeJobQueue();
    }

    public String describeLastJobProcessed() {
        return workerThread.describeLastJobProcessed();
    }

    public int numberOfJobsCompleted() {
        return workerThread.numberOfJobsCompleted();
    }

    public String getThreadName() {
        return workerThread.getThreadName();
    }
}
