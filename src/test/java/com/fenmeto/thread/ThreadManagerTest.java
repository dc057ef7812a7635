package com.fenmeto.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmeto.thread.config.ThreadManagerConfig;
import com.fenmeto.thread.test.SampleJob;
import com.fenmeto.thread.test.SampleJobListener;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class ThreadManagerTest {

    /** Sleeps for jobs whose object is "slow" and fails the first run of jobs whose object is "flaky". */
    public static class SlowWorker extends WorkerThread {
        protected void processJob(Job job) throws WorkerThreadException {
            Object object = ((WorkerJob) job).getJobObject();
            if ("flaky".equals(object) && job.getNumRetries() == 0) {
                throw new WorkerThreadException("first run fails");
            }
            if ("slow".equals(object)) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    throw new WorkerThreadException(e);
                }
            }
        }

        protected void handleException(Throwable ex, Job job) {
        }

        protected void reportException(Throwable ex, Job job) {
        }

        protected void close() {
        }

        public void doFinish() {
        }

        public void initWorker(Map<String, String> configuration) {
        }
    }

    /** Records the names of the managers that assign jobs. */
    public static class NamingListener extends SampleJobListener {
        static final Set<String> managers = Collections.synchronizedSet(new HashSet<String>());

        public synchronized void notifyJobAssigned(ThreadManager manager, WorkerThread thread, Job job) {
            managers.add(manager.getName());
        }
    }

    static WorkerJob job(String id, Object object) {
        WorkerJob job = new WorkerJob() {
        };
        job.setId(id);
        job.setJobObject(object);
        return job;
    }

    static ThreadManager slowManager(String name, boolean retry) throws Exception {
        ThreadManager manager = new ThreadManager(name);
        manager.setWorkerRetry(retry);
        manager.setWorkerMaxRetries(1);
        manager.setWorkerClass(SlowWorker.class);
        manager.setDefaultWorkerName("Slow");
        manager.setMaxWorkers(2);
        manager.setBurstWorkers(2);
        manager.setMaxJobsPerWorker(10);
        manager.addWorker(manager.createWorker(null));
        manager.addWorker(manager.createWorker(null));
        return manager;
    }

    static void awaitCompleted(ThreadManager manager, int jobs) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (manager.getJobsCompleted() < jobs && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static ThreadManagerConfig sampleConfig(ThreadManagerFactory factory) throws Exception {
        return factory.parse(ThreadManagerTest.class.getClassLoader().getResourceAsStream("com/fenmeto/thread/test/sample-config.xml"));
    }

    @Test
    public void sampleManagerRunsJobsAndCountsThem() throws Exception {
        ThreadManagerFactory factory = new ThreadManagerFactory();
        sampleConfig(factory);
        ThreadManagerConfig config = sampleConfig(factory);
        assertEquals("Sample job", config.getParameters().get("text"));
        ThreadManager manager = factory.create(config);
        assertEquals("SampleThreadManager", manager.getName());
        manager.start();
        try {
            for (int i = 0; i < 6; i++) {
                manager.addJob(new SampleJob());
            }
            awaitCompleted(manager, 6);
        } finally {
            manager.stop(1000);
        }
        assertEquals(6, manager.getJobsAssigned());
        assertEquals(6, manager.getJobsCompleted());
        assertEquals(0, manager.getJobListener().countJobsRemaining());
    }

    @Test
    public void retriedJobCompletesOnce() throws Exception {
        ThreadManager manager = slowManager("retry-test", true);
        SampleJobListener listener = new SampleJobListener();
        manager.setJobListener(listener);
        manager.start();
        try {
            manager.addJob(job("1", "flaky"));
            awaitCompleted(manager, 1);
            Thread.sleep(100);
        } finally {
            manager.stop(1000);
        }
        assertEquals(1, manager.getJobsCompleted());
        assertEquals(0, listener.countJobsRemaining());
    }

    @Test
    public void jmxManagedManagerRegistersItsMonitor() throws Exception {
        ThreadManagerFactory factory = new ThreadManagerFactory();
        ThreadManagerConfig config = sampleConfig(factory);
        config.setName("jmx-test");
        config.setJmxManaged(true);
        ThreadManager manager = factory.create(config);
        manager.start();
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.fenmeto.thread.jmx:type=jmx-test");
            assertEquals("jmx-test", server.getAttribute(name, "Name"));
            assertEquals(3, server.invoke(name, "numberOfActiveWorkers", null, null));
        } finally {
            manager.stop(1000);
        }
    }

    @Test
    public void hashedManagerKeepsOneManagerPerKey() throws Exception {
        ThreadManagerConfig config = sampleConfig(new ThreadManagerFactory());
        config.setListenerClass(NamingListener.class.getName());
        HashedThreadManager hashed = new HashedThreadManager(config);
        try {
            hashed.addJob("a", new SampleJob());
            hashed.addJob("b", new SampleJob());
            hashed.addJob("a", new SampleJob());
        } finally {
            hashed.stop(1000);
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("SampleThreadManager [a]", "SampleThreadManager [b]")), NamingListener.managers);
    }

    @Test
    public void loadManagerSpacesLeases() {
        LoadManager.getInstance().requestAccess("lease-test", 300);
        long start = System.currentTimeMillis();
        LoadManager.getInstance().requestAccess("lease-test", 300);
        assertTrue(System.currentTimeMillis() - start >= 250);
    }

    @Test
    public void firedWorkersAreReplacedByRunningOnes() throws Exception {
        ThreadManager manager = slowManager("fire-test", false);
        manager.start();
        try {
            manager.addJob(job("1", "slow"));
            manager.addJob(job("2", "fast"));
            manager.addJob(job("3", "fast"));
            Thread.sleep(200);
            manager.fireMalingeringWorkers(50, 10);
            assertEquals(2, manager.getNumWorkers());
            awaitCompleted(manager, 2);
            assertTrue(manager.getJobsCompleted() >= 2);
        } finally {
            manager.stop(0);
        }
    }
}
