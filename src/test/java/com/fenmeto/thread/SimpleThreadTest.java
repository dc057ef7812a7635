/*
 * Drives SimpleThread through a subclass whose process pass counts itself, lasts 200 ms and
 * records the peak number of passes running at once. One test restarts the thread in the middle of
 * a pass and checks that passes never overlap. The other checks that a thread set to process and
 * stop runs exactly one pass per start.
 */
package com.fenmeto.thread;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SimpleThreadTest {

    /** Counts its passes and the most passes that ran at once; each pass takes 200 ms. */
    static class CountingThread extends SimpleThread {
        final AtomicInteger passes = new AtomicInteger();
        final AtomicInteger active = new AtomicInteger();
        final AtomicInteger mostActive = new AtomicInteger();

        public void process() {
            // active counts the passes in progress, and folding it into mostActive with max keeps
            // the peak, so a value of 2 would mean two passes overlapped.
            mostActive.accumulateAndGet(active.incrementAndGet(), Math::max);
            passes.incrementAndGet();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            active.decrementAndGet();
        }

        public void init() {
        }

        public void destroy() {
        }

        public String getName() {
            return "counting";
        }
    }

    /**
     * Polls every 10 ms until value reaches atLeast or five seconds pass; on timeout it returns
     * silently and leaves the shortfall to the test's assertion.
     */
    static void await(AtomicInteger value, int atLeast) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (value.get() < atLeast && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void restartDuringAPassKeepsOneWorker() throws Exception {
        CountingThread thread = new CountingThread();
        thread.setProcessOnStart(true);
        thread.setWaitTime(10);
        thread.start();
        try {
            // Waiting until a pass is active makes the restart land in the middle of a pass.
            await(thread.active, 1);
            thread.restart();
            await(thread.passes, 4);
        } finally {
            thread.stop();
        }
        assertEquals(1, thread.mostActive.get());
    }

    @Test
    public void processAndStopThreadProcessesOnEachStart() throws Exception {
        CountingThread thread = new CountingThread();
        thread.setProcessAndStop(true);
        thread.setWaitTime(10);
        thread.start();
        await(thread.passes, 1);
        Thread.sleep(300);
        thread.start();
        await(thread.passes, 2);
        Thread.sleep(300);
        // The 300 ms pauses leave room for any extra pass, so a count of exactly two after two
        // starts shows each start yields one pass.
        assertEquals(2, thread.passes.get());
    }
}
