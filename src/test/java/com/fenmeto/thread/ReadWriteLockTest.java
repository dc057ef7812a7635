/*
 * Checks ReadWriteLock on one key. A second writer blocks while a write lock is held and gets in
 * once it is released. Two readers hold the key together, and after both release, a timed write
 * request succeeds.
 */
package com.fenmeto.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ReadWriteLockTest {

    @Test
    public void writersExcludeEachOtherAndReadersShare() throws Exception {
        final ReadWriteLock lock = new ReadWriteLock();
        lock.acquireWriteLock("key");
        final AtomicBoolean secondWriter = new AtomicBoolean();
        Thread writer = new Thread() {
            public void run() {
                try {
                    lock.acquireWriteLock("key");
                    secondWriter.set(true);
                    lock.releaseWriteLock("key");
                } catch (LockException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        writer.start();
        // The 300 ms wait gives the second writer time to get in if exclusion failed, so a flag
        // that is still false shows it is blocked.
        writer.join(300);
        assertFalse("second writer entered while the first held the lock", secondWriter.get());
        lock.releaseWriteLock("key");
        writer.join(2000);
        assertTrue(secondWriter.get());

        assertTrue(lock.acquireReadLock("key", 500));
        assertTrue("a second reader shares the lock", lock.acquireReadLock("key", 500));
        lock.releaseReadLock("key");
        lock.releaseReadLock("key");
        // This timed write succeeds within 500 ms only because both read holds were released just
        // above.
        assertEquals(true, lock.acquireWriteLock("key", 500));
    }
}
