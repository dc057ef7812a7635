package com.fenmeto.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class ThreadManagerTest {

    /** Sleeps for jobs whose object is "slow". */
    public static class SlowWorker extends WorkerThread {
        protected void processJob(Job job) throws WorkerThreadException {
            if ("slow".equals(((WorkerJob) job).getJobObject())) {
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

    static WorkerJob job(String id, Object object) {
        WorkerJob job = new WorkerJob() {
        };
        job.setId(id);
        job.setJobObject(object);
        return job;
    }

    @Test
    public void firedWorkersAreReplacedByRunningOnes() throws Exception {
        ThreadManager manager = new ThreadManager("fire-test");
        manager.setWorkerClass(SlowWorker.class);
        manager.setDefaultWorkerName("Slow");
        manager.setMaxWorkers(2);
        manager.setBurstWorkers(2);
        manager.setMaxJobsPerWorker(10);
        manager.addWorker(manager.createWorker(null));
        manager.addWorker(manager.createWorker(null));
        manager.start();
        try {
            manager.addJob(job("1", "slow"));
            manager.addJob(job("2", "fast"));
            manager.addJob(job("3", "fast"));
            Thread.sleep(200);
            manager.fireMalingeringWorkers(50, 10);
            assertEquals(2, manager.getNumWorkers());
            long end = System.currentTimeMillis() + 5000;
            while (manager.getJobsCompleted() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(manager.getJobsCompleted() >= 2);
        } finally {
            manager.stop(0);
        }
    }
}
