package com.fenmeto.thread;

import com.fenmeto.thread.config.ThreadManagerConfig;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * A single manager that manages several different thread managers, one per key.
 */
public class HashedThreadManager {

    static Logger logger = Logger.getLogger(HashedThreadManager.class);

    /**
     * Written only inside methods or blocks synchronized on this object.
     */
    private final Map<Object, ThreadManager> managers;
    private final ThreadManagerConfig defaultConfig;
    private final ThreadManagerFactory factory;

    /**
     * Create a new hashed thread manager with a default config that will be used for
     * each thread manager created
     *
     * @param defaultConfig
     */
    public HashedThreadManager(final ThreadManagerConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
        // Concurrent, so the unlocked lookups in addJob and addJobs are safe beside puts under the lock.
        managers = new ConcurrentHashMap<Object, ThreadManager>();
        factory = new ThreadManagerFactory();
    }

    /**
     * Add a new thread manager 
     * @param key
     * @throws ThreadManagerException
     */
    public synchronized void addManager(final Object key) throws ThreadManagerException {
        logger.info(new StringBuilder("Creating new thread manager from default config for hashed thread ").append("manager with key [").append(key).append("]").toString());

        // Each key gets its own manager built from the shared default config.
        final ThreadManager manager = factory.create(defaultConfig);
        // The key is appended to the name, so "pool" with key 7 becomes "pool [7]". A null key
        // fails at key.toString().
        manager.setName(new StringBuilder(String.valueOf(manager.getName())).append(" [").append(key.toString()).append("]").toString());
        // Started before it goes into the map, so a manager found by addJob is already running.
        manager.start();
        // Replaces any manager already held under this key; the old one is not stopped here.
        managers.put(key, manager);
    }

    /**
     * Create a new thread manager
     * @param key
     * @param config
     * @throws ThreadManagerException
     */
    public synchronized void addManager(final Object key, final ThreadManagerConfig config) throws ThreadManagerException {
        logger.info(new StringBuilder("Creating new thread manager for hashed thread ").append("manager with key [").append(key).append("]").toString());

        final ThreadManager manager = factory.create(config);
        manager.setName(new StringBuilder(String.valueOf(manager.getName())).append(" [").append(key.toString()).append("]").toString());
        manager.start();
        managers.put(key, manager);
    }

    /**
     * Add a thread manager already constructed 
     * @param key
     * @param manager
     * @throws ThreadManagerException
     */
    public synchronized void addManager(final Object key, final ThreadManager manager) throws ThreadManagerException {

        // Only a manager not yet started is renamed and started; a running one keeps its name.
        if (!manager.isStarted()) {
            manager.setName(new StringBuilder(String.valueOf(manager.getName())).append(" [").append(key.toString()).append("]").toString());
            manager.start();
        }

        managers.put(key, manager);
    }

    /**
     * Add a new job
     * @param key
     * @param job
     * @throws ThreadManagerException
     */
    public boolean addJob(Object key, Job job) throws ThreadManagerException {
        // Unlocked lookup first; the lock is taken only when the key has no manager yet.
        ThreadManager manager = managers.get(key);

        if (manager == null) {
            // double check
            synchronized (this) {

                // Checked again under the lock so two callers with the same new key create only
                // one manager.
                manager = managers.get(key);

                if (manager == null) {
                    addManager(key);
                }

                manager = managers.get(key);
                notifyAll();
            }
        }

        // Returns whatever the key's manager reports for this job.
        return manager.addJob(job);
    }

    /**
     * Add new jobs
     * @param key
     * @param jobs
     * @throws ThreadManagerException
     */
    public void addJobs(Object key, Collection jobs) throws ThreadManagerException {
        ThreadManager manager = managers.get(key);

        if (manager == null) {
            // double check
            synchronized (this) {

                manager = managers.get(key);

                if (manager == null) {
                    addManager(key);
                }

                manager = managers.get(key);
                notifyAll();
            }
        }

        manager.addJobs(jobs);
    }

    /**
     * Stop all managers with a zero timeout
     */
    public void stop() {
        // Zero is passed on as the timeout; its meaning is up to ThreadManager.stop.
        stop(0);
    }

    /**
     * Stop all started managers
     * @param timeout
     */
    public synchronized void stop(final long timeout) {
        // Managers not started are skipped; stopped managers stay in the map.
        Collection<ThreadManager> ms = managers.values();
        for (ThreadManager manager : ms) {
            if (manager.isStarted()) {
                manager.stop(timeout);
            }
        }
    }
}
