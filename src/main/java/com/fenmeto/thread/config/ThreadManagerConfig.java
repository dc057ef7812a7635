package com.fenmeto.thread.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain settings bean. ThreadManagerDigester maps each attribute of the thread-manager element to
 * the setter of the same name, so renaming a property changes the XML it accepts.
 */
public class ThreadManagerConfig implements Serializable {

	/**
	 * Keep this value fixed so instances serialized earlier can still be deserialized; changing it
	 * makes them unreadable.
	 */
	private static final long serialVersionUID = -8363218723209675010L;
	private String workerClass;
    private String listenerClass;
    private String workerAllocatorClass;
    private String type;
    private String name;
    private boolean expandable = false;
    /**
     * These defaults apply only when the XML omits the attribute. No setter checks ranges or keeps
     * minWorkers, maxWorkers and burstWorkers consistent with each other.
     */
    private int minWorkers = 1;
    private int maxWorkers = 10;
    private int burstWorkers = 10;
    private int maxJobsPerWorker = 5;
    private long workerKillTimeout = 0;
    private String defaultWorkerName = "Worker";
    /**
     * Stays null until addParameter or setParameters is called.
     */
    private Map<String, String> parameters;

    private boolean retry = false;
    /**
     * Has no initializer, so it starts at 0.
     */
    private int maxRetries;
    private int exhaustedWaitTime = 100;
    /**
     * This is the only counter whose default is negative.
     */
    private int exhaustedRetries = -1;
    private long sleepBetweenJobs = 100;

    private boolean jmxManaged = false;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Synchronized so two first calls cannot each create a map and lose one another's entries. A
     * repeated key replaces the earlier value.
     */
    public synchronized void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        parameters.put(key, value);
    }

    /**
     * @return the parameters
     */
    public Map<String, String> getParameters() {
        // Returns the field itself, not a copy, and may return null when no parameter was ever
        // added.
        return parameters;
    }

    /**
     * @param parameters
     *            the parameters to set
     */
    public void setParameters(Map<String, String> parameters) {
        // The given map becomes the live store, so later addParameter calls write into it. Passing
        // null brings back lazy creation on the next add.
        this.parameters = parameters;
    }

    /**
     * @return the defaultWorkerName
     */
    public String getDefaultWorkerName() {
        return defaultWorkerName;
    }

    /**
     * @param defaultWorkerName
     *            the defaultWorkerName to set
     */
    public void setDefaultWorkerName(String defaultWorkerName) {
        this.defaultWorkerName = defaultWorkerName;
    }

    /**
     * @return the expandable
     */
    public boolean isExpandable() {
        return expandable;
    }

    /**
     * @param expandable
     *            the expandable to set
     */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * @return the maxWorkers
     */
    public int getMaxWorkers() {
        return maxWorkers;
    }

    /**
     * @param maxWorkers
     *            the maxWorkers to set
     */
    public void setMaxWorkers(int maxWorkers) {
        this.maxWorkers = maxWorkers;
    }

    /**
     * @return the workerClass
     */
    public String getWorkerClass() {
        return workerClass;
    }

    /**
     * @param workerClass
     *            the workerClass to set
     */
    public void setWorkerClass(String workerClass) {
        this.workerClass = workerClass;
    }

    /**
     * @return the workerKillTimeout
     */
    public long getWorkerKillTimeout() {
        return workerKillTimeout;
    }

    /**
     * @param workerKillTimeout
     *            the workerKillTimeout to set
     */
    public void setWorkerKillTimeout(long workerKillTimeout) {
        this.workerKillTimeout = workerKillTimeout;
    }

    /**
     * @return the minWorkers
     */
    public int getMinWorkers() {
        return minWorkers;
    }

    /**
     * @param minWorkers
     *            the minWorkers to set
     */
    public void setMinWorkers(int minWorkers) {
        this.minWorkers = minWorkers;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the burstWorkers
     */
    public int getBurstWorkers() {
        return burstWorkers;
    }

    /**
     * @param burstWorkers
     *            the burstWorkers to set
     */
    public void setBurstWorkers(int burstWorkers) {
        this.burstWorkers = burstWorkers;
    }

    /**
     * @return the maxJobsPerWorker
     */
    public int getMaxJobsPerWorker() {
        return maxJobsPerWorker;
    }

    /**
     * @param maxJobsPerWorker
     *            the maxJobsPerWorker to set
     */
    public void setMaxJobsPerWorker(int maxJobsPerWorker) {
        this.maxJobsPerWorker = maxJobsPerWorker;
    }

    /**
     * @return the retry
     */
    public boolean isRetry() {
        return retry;
    }

    /**
     * @param retry
     *            the retry to set
     */
    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * @return the maxRetries
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * @param maxRetries
     *            the maxRetries to set
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * @return the exhaustedWaitTime
     */
    public int getExhaustedWaitTime() {
        return exhaustedWaitTime;
    }

    /**
     * @param exhaustedWaitTime
     *            the exhaustedWaitTime to set
     */
    public void setExhaustedWaitTime(int exhaustedWaitTime) {
        this.exhaustedWaitTime = exhaustedWaitTime;
    }

    /**
     * @return the exhaustedRetries
     */
    public int getExhaustedRetries() {
        return exhaustedRetries;
    }

    /**
     * @param exhaustedRetries
     *            the exhaustedRetries to set
     */
    public void setExhaustedRetries(int exhaustedRetries) {
        this.exhaustedRetries = exhaustedRetries;
    }

    /**
     * @return the listenerClass
     */
    public String getListenerClass() {
        return listenerClass;
    }

    /**
     * @param listenerClass
     *            the listenerClass to set
     */
    public void setListenerClass(String listenerClass) {
        this.listenerClass = listenerClass;
    }

    /**
     * @return the workerAllocatorClass
     */
    public String getWorkerAllocatorClass() {
        return workerAllocatorClass;
    }

    /**
     * @param workerAllocatorClass
     *            the workerAllocatorClass to set
     */
    public void setWorkerAllocatorClass(String workerAllocatorClass) {
        this.workerAllocatorClass = workerAllocatorClass;
    }

    public long getSleepBetweenJobs() {
        return sleepBetweenJobs;
    }

    /**
     * @param sleepBetweenJobs
     *            the sleepBetweenJobs to set
     */
    public void setSleepBetweenJobs(long sleepBetweenJobs) {
        this.sleepBetweenJobs = sleepBetweenJobs;
    }

    /**
     * @return the jmxManaged
     */
    public boolean isJmxManaged() {
        return jmxManaged;
    }

    /**
     * @param jmxManaged
     *            the jmxManaged to set
     */
    public void setJmxManaged(boolean jmxManaged) {
        this.jmxManaged = jmxManaged;
    }
}
