/*
 * Tests ThreadManager and its helpers end to end with real threads. Jobs go in through addJob or a
 * worker's push, run in WorkerThread.processJob and are counted as assigned and completed.
 * Separate tests cover retries, firing of slow workers, JMX registration, per-key managers and
 * LoadManager lease spacing. Most tests build a two-worker manager with slowManager and poll
 * getJobsCompleted until a target or a timeout. WorkerHook attaches to WorkerThread's log4j logger
 * and runs an action at an exact point in the worker loop, which reproduces races on demand; it
 * must be removed afterwards to restore the logger.
 */
package com.fenmeto.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmeto.thread.config.ThreadManagerConfig;
import com.fenmeto.thread.test.SampleJob;
import com.fenmeto.thread.test.SampleJobListener;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class ThreadManagerTest {

    /** Sleeps for jobs whose object is "slow" and fails the first run of jobs whose object is "flaky". */
    public static class SlowWorker extends WorkerThread {
        /**
         * Throwing on a flaky job's first run, when its retry count is zero, sends it down the
         * manager's retry path; the rerun has a nonzero count and returns normally.
         */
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

        /**
         * The remaining hooks do nothing, so failures are neither handled nor reported and workers
         * need no setup or cleanup.
         */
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
        /**
         * The set is static, so every listener instance adds to the same set, and it is
         * synchronized because each instance's own lock does not guard the calls of the others.
         */
        static final Set<String> managers = Collections.synchronizedSet(new HashSet<String>());

        public synchronized void notifyJobAssigned(ThreadManager manager, WorkerThread thread, Job job) {
            managers.add(manager.getName());
        }
    }

    static WorkerJob job(String id, Object object) {
        // An empty anonymous subclass gives a concrete WorkerJob; the tests need only its id and
        // job object.
        WorkerJob job = new WorkerJob() {
        };
        job.setId(id);
        job.setJobObject(object);
        return job;
    }

    /**
     * Builds two workers up front with a burst limit of two and at most one retry; callers pass
     * retry false when a job must not run twice.
     */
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

    /**
     * Polls the completed count every 20 ms for up to ten seconds; on timeout it returns, and the
     * caller's assertion reports the shortfall.
     */
    static void awaitCompleted(ThreadManager manager, int jobs) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (manager.getJobsCompleted() < jobs && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static ThreadManagerConfig sampleConfig(ThreadManagerFactory factory) throws Exception {
        // The sample configuration comes from the test classpath, and each call opens and parses a
        // fresh stream.
        return factory.parse(ThreadManagerTest.class.getClassLoader().getResourceAsStream("com/fenmeto/thread/test/sample-config.xml"));
    }

    @Test
    public void sampleManagerRunsJobsAndCountsThem() throws Exception {
        ThreadManagerFactory factory = new ThreadManagerFactory();
        // The first parse is discarded, so the checks below show that a second parse with the same
        // factory still yields the full configuration.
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
            // Stopping in finally, with a one-second wait, keeps worker threads from outliving a
            // failed assertion.
            manager.stop(1000);
        }
        assertEquals(6, manager.getJobsAssigned());
        assertEquals(6, manager.getJobsCompleted());
        // Once all six jobs have completed, the listener holds none.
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
            // The flaky job fails once and is retried; the short sleep after completion gives any
            // duplicate completion time to show before the count is checked.
            awaitCompleted(manager, 1);
            Thread.sleep(100);
        } finally {
            manager.stop(1000);
        }
        // Exactly one completion shows the job's failed first run and its retry are counted as
        // one.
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
            // The monitor is registered under the manager's name as the type key.
            ObjectName name = new ObjectName("com.fenmeto.thread.jmx:type=jmx-test");
            assertEquals("jmx-test", server.getAttribute(name, "Name"));
            // The sample configuration yields three active workers.
            assertEquals(3, server.invoke(name, "numberOfActiveWorkers", null, null));
        } finally {
            manager.stop(1000);
        }
    }

    @Test
    public void hashedManagerKeepsOneManagerPerKey() throws Exception {
        ThreadManagerConfig config = sampleConfig(new ThreadManagerFactory());
        // Swapping in NamingListener lets the test see which per-key managers assigned jobs.
        config.setListenerClass(NamingListener.class.getName());
        HashedThreadManager hashed = new HashedThreadManager(config);
        try {
            hashed.addJob("a", new SampleJob());
            hashed.addJob("b", new SampleJob());
            hashed.addJob("a", new SampleJob());
        } finally {
            hashed.stop(1000);
        }
        // Two distinct keys give two managers, each named after the configuration with its key in
        // brackets; the second job for a goes to the manager already made for a.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("SampleThreadManager [a]", "SampleThreadManager [b]")), NamingListener.managers);
    }

    @Test
    public void loadManagerSpacesLeases() throws InterruptedException {
        // The first request for a key passes at once and starts a 300 ms lease, so the next
        // request blocks until the lease ends; the 250 ms bound leaves slack for timer coarseness.
        LoadManager.getInstance().requestAccess("lease-test", 300);
        long start = System.currentTimeMillis();
        LoadManager.getInstance().requestAccess("lease-test", 300);
        assertTrue(System.currentTimeMillis() - start >= 250);
        // two calls made together are spaced one after the other
        long[] otherEnd = new long[1];
        Thread other = new Thread(() -> {
            LoadManager.getInstance().requestAccess("lease-test", 300);
            otherEnd[0] = System.currentTimeMillis();
        });
        other.start();
        LoadManager.getInstance().requestAccess("lease-test", 300);
        long end = System.currentTimeMillis();
        other.join();
        // Whichever of the two concurrent callers passes second must do so at least most of a
        // lease after the first.
        assertTrue(Math.abs(end - otherEnd[0]) >= 250);
        // callers at 0, 100 and 600 ms, the last while another still waits, pass one lease apart
        LoadManager.getInstance().requestAccess("lease-spaced", 500);
        long[] passed = new long[3];
        Thread[] callers = new Thread[3];
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Sleeps 0, 100 and then 500 ms before each start. A trace: the first caller passes
            // when the opening lease ends at about 500 ms, the second at about 1000 ms, and the
            // third, started at 600 ms, at about 1500 ms, so each gap is about 500.
            Thread.sleep(i == 2 ? 500 : i * 100);
            callers[i] = new Thread(() -> {
                LoadManager.getInstance().requestAccess("lease-spaced", 500);
                passed[n] = System.currentTimeMillis();
            });
            callers[i].start();
        }
        for (Thread caller : callers) {
            caller.join();
        }
        // Sorting orders the pass times no matter which caller won each lease.
        Arrays.sort(passed);
        assertTrue(Arrays.toString(passed), passed[1] - passed[0] >= 450 && passed[2] - passed[1] >= 450);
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
            // After 200 ms the slow job, which sleeps 1.5 s, is still running when
            // fireMalingeringWorkers is called; the count staying at two shows a fired worker is
            // replaced by a running one.
            manager.fireMalingeringWorkers(50, 10);
            assertEquals(2, manager.getNumWorkers());
            // Only the two fast jobs are awaited, since the slow job was on the fired worker.
            awaitCompleted(manager, 2);
            assertTrue(manager.getJobsCompleted() >= 2);
        } finally {
            manager.stop(0);
        }
    }

    /** Runs an action once, on the first worker's thread, when that worker logs the given debug line. */
    static class WorkerHook extends AppenderSkeleton {
        final AtomicBoolean ran = new AtomicBoolean();
        final String message;
        final ThreadManager manager;
        final Runnable action;
        final Logger logger = Logger.getLogger(WorkerThread.class);
        /**
         * The logger's prior level is kept so that remove can restore it.
         */
        final Level level = logger.getLevel();

        WorkerHook(String message, ThreadManager manager, Runnable action) {
            this.message = message;
            this.manager = manager;
            this.action = action;
            // DEBUG level lets the worker's debug lines reach this appender, and turning off
            // additivity keeps them away from parent appenders while the hook is attached.
            logger.setLevel(Level.DEBUG);
            logger.setAdditivity(false);
            logger.addAppender(this);
        }

        protected void append(LoggingEvent event) {
            // The action runs only for the exact message and only on the first worker's own
            // thread, and the compareAndSet lets it run once. It runs synchronously inside the
            // worker at the point where that line is logged.
            if (message.equals(event.getMessage()) && Thread.currentThread() == manager.getWorkers().get(0) && ran.compareAndSet(false, true)) {
                action.run();
            }
        }

        /**
         * Called from finally, because otherwise later tests would keep a DEBUG logger with this
         * appender attached.
         */
        void remove() {
            logger.removeAppender(this);
            logger.setAdditivity(true);
            logger.setLevel(level);
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    }

    @Test
    public void jobsPurgedWhileTheWorkerTakesOneLeaveItRunning() throws Exception {
        final ThreadManager manager = slowManager("purge-test", false);
        // purges the queue between the worker's check for jobs and its pop
        WorkerHook purge = new WorkerHook("Jobs found.  Requesting next job", manager, () -> manager.getWorkers().get(0).purgeJobs());
        try {
            manager.start();
            manager.getWorkers().get(0).push(job("1", "fast"));
            long end = System.currentTimeMillis() + 5000;
            while (!purge.ran.get() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // A second job is pushed after the purge, and one completion in total shows the worker
            // survived taking from an emptied queue and kept running.
            manager.getWorkers().get(0).push(job("2", "fast"));
            awaitCompleted(manager, 1);
        } finally {
            purge.remove();
            manager.stop(1000);
        }
        assertTrue(purge.ran.get());
        // Exactly one completion shows the purged first job never ran.
        assertEquals(1, manager.getJobsCompleted());
    }

    @Test
    public void workerWithoutAManagerRunsItsJobs() throws Exception {
        // The worker is started on its own, with no manager.
        SlowWorker worker = new SlowWorker();
        worker.start();
        try {
            worker.push(job("1", "fast"));
            worker.push(job("2", "fast"));
            long end = System.currentTimeMillis() + 5000;
            while (worker.getJobsCompleted() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Both jobs complete and the thread is still alive, so this worker runs jobs without a
            // manager.
            assertEquals(2, worker.getJobsCompleted());
            assertTrue(worker.isAlive());
        } finally {
            worker.finish(1000);
        }
    }

    @Test
    public void jobPushedWhileTheWorkerFindsItsQueueEmptyIsRun() throws Exception {
        final ThreadManager manager = slowManager("wakeup-test", false);
        // pushes a job between the worker's empty-queue check and its wait
        WorkerHook pushOnEmptyQueue = new WorkerHook("No jobs found.", manager, () -> manager.getWorkers().get(0).push(job("1", "fast")));
        try {
            manager.start();
            // The test adds no job itself; the only job is the one the hook pushes.
            awaitCompleted(manager, 1);
        } finally {
            pushOnEmptyQueue.remove();
            manager.stop(1000);
        }
        assertTrue(pushOnEmptyQueue.ran.get());
        assertEquals(1, manager.getJobsCompleted());
    }

    @Test
    public void finishStopsAWorkerThatAnotherThreadJoins() throws Exception {
        ThreadManager manager = slowManager("join-test", false);
        manager.start();
        final WorkerThread worker = manager.getWorkers().get(0);
        worker.push(job("1", "slow"));
        // The joiner blocks in join on the worker, and finish must stop the worker quickly even
        // so.
        Thread joiner = new Thread() {
            public void run() {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                }
            }
        };
        joiner.start();
        awaitCompleted(manager, 1);
        // The short pause lets the worker go idle after finishing the slow job.
        Thread.sleep(100);
        long start = System.currentTimeMillis();
        try {
            worker.finish(3000);
        } finally {
            manager.stop(1000);
        }
        // finish returns well within its 3000 ms limit, and the joiner then ends because the
        // worker thread has died.
        assertTrue(System.currentTimeMillis() - start < 1000);
        joiner.join(1000);
        assertFalse(joiner.isAlive());
    }

    @Test
    public void countersStayExactUnderConcurrentJobs() throws Exception {
        final ThreadManager manager = slowManager("count-test", false);
        // Raising the per-worker cap and adding six workers to slowManager's two gives eight
        // workers for the 40000 jobs.
        manager.setMaxJobsPerWorker(100000);
        for (int i = 0; i < 6; i++) {
            manager.addWorker(manager.createWorker(null));
        }
        manager.start();
        Thread[] adders = new Thread[4];
        try {
            // Four threads each add 10000 jobs at once, so the counters are updated from many
            // threads together.
            for (int t = 0; t < adders.length; t++) {
                adders[t] = new Thread() {
                    public void run() {
                        try {
                            for (int i = 0; i < 10000; i++) {
                                manager.addJob(job(String.valueOf(i), "fast"));
                            }
                        } catch (ThreadManagerException e) {
                            throw new RuntimeException(e);
                        }
                    }
                };
                adders[t].start();
            }
            for (Thread adder : adders) {
                adder.join();
            }
            awaitCompleted(manager, 40000);
            // The pause after reaching the target lets any surplus count show before the exact
            // checks.
            Thread.sleep(200);
        } finally {
            manager.stop(1000);
        }
        assertEquals(40000, manager.getJobsAssigned());
        assertEquals(40000, manager.getJobsCompleted());
        // Zero jobs in process afterwards shows the increments and decrements stayed balanced.
        assertEquals(0, manager.getJobsInProcess());
    }
}
