package com.fenmeto.thread;

import java.util.Collection;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Read / Write lock pattern
 * <p/>
 * Uses java monitor to test, enforce locks.
 */
public class ReadWriteLock {

    /**
     * WAIT_CURRENT records the writer in pendingWriteLocks while waiting; WAIT_ALL also waits
     * while any reader of the object is still acquiring.
     */
    public enum WriteLockNature {
        WAIT_ALL, WAIT_CURRENT;
    }

    /**
     * Logger.
     */
    private final static Logger logger = Logger.getLogger(ReadWriteLock.class);

    /**
     * Singleton instance.
     */
    private final static ReadWriteLock instance = new ReadWriteLock();

    /**
     * Vectors allow duplicates: each reader of an object adds one entry, so it stays read-locked
     * until every reader releases. Lookups use equals, and locks are not tied to a thread.
     */
    protected Collection<Object> acquiredReadLocks;
    protected Collection<Object> acquiredWriteLocks;
    protected Collection<Object> pendingWriteLocks;
    protected Collection<Object> pendingReadLocks;

    public ReadWriteLock() {
        initialiseCollections();
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are initialised.
     */
    protected void initialiseCollections() {
        acquiredReadLocks = new Vector<Object>(10);
        acquiredWriteLocks = new Vector<Object>(10);
        pendingWriteLocks = new Vector<Object>(10);
        pendingReadLocks = new Vector<Object>(10);
    }

    /**
     * @return ReadWriteLock instance
     */
    public final static ReadWriteLock getInstance() {
        return instance;
    }

    /**
     * Acquire and hold lock.
     *
     * @param object lock object
     * @return true once the lock is acquired
     */
    public boolean acquireReadLock(final Object object) throws LockException {
        // Timeout 0 waits without limit until notified.
        return acquireReadLock(object, 0);
    }

	/**
	 * Acquire and hold lock.
	 *
	 * @param object  lock object
	 * @param timeout time to wait for lock
	 * @return true once the lock is acquired
	 * @throws LockException on timeout
	 */
    public synchronized boolean acquireReadLock(final Object object, final long timeout) throws LockException {

        // timeout must not be negative: wait rejects negative values with
        // IllegalArgumentException.
        long timeLeft = timeout;
        boolean locked = false;

        try {

            // Listed as pending for the whole attempt so WAIT_ALL writers hold off; the finally
            // removes it even on timeout.
            pendingReadLocks.add(object);

            do {

                // Time spent in each wait is subtracted: timeout 1000 with waits of 600 and 450
                // leaves -50 and throws.
                final long start = System.currentTimeMillis();

                locked = tryReadLock(object, timeLeft);

                if (!locked) {

                    if (timeout > 0L) {

                        timeLeft -= (System.currentTimeMillis() - start);

                        if (timeLeft <= 0L) {
                            throw new LockException(new StringBuilder("Timeout [").append(timeout).append("] occurred waiting for read lock on object [").append(object).append("].").toString());
                        }
                    }
                }

            } while (!locked);

        } finally {
            pendingReadLocks.remove(object);
        }

        // Always true on return; failure is reported only by LockException.
        return locked;
    }

    /**
     * Acquire and hold lock.
     *
     * @param object lock object
     * @return true once the lock is acquired
     */
    public boolean acquireWriteLock(final Object object) throws LockException {
        // Defaults to WAIT_CURRENT with no timeout.
        return acquireWriteLock(object, WriteLockNature.WAIT_CURRENT);
    }

    /**
     * Acquire and hold lock.
     *
     * @param object lock object
     * @param nature write lock wait policy / nature
     * @return true once the lock is acquired
     * @throws LockException on timeout
     */
    public boolean acquireWriteLock(final Object object, final WriteLockNature nature) throws LockException {
        return acquireWriteLock(object, nature, 0);
    }

    /**
     * Acquire and hold lock.
     *
     * @param object  lock object
     * @param timeout time to wait for lock
     * @return true once the lock is acquired
     * @throws LockException on timeout
     */
    public boolean acquireWriteLock(final Object object, final long timeout) throws LockException {
        return acquireWriteLock(object, WriteLockNature.WAIT_CURRENT, timeout);
    }

    /**
     * Acquire and hold lock.
     *
     * @param object  lock object
     * @param nature  write lock wait policy / nature
     * @param timeout time to wait for lock
     * @return true once the lock is acquired
     * @throws LockException on timeout
     */
    public synchronized boolean acquireWriteLock(final Object object, final WriteLockNature nature, final long timeout) throws LockException {

        long timeLeft = timeout;
        boolean locked = false;

        try {

            // Only WAIT_CURRENT writers are listed as pending; the finally undoes exactly that.
            if (nature == WriteLockNature.WAIT_CURRENT) {
                pendingWriteLocks.add(object);
            }

            do {

                final long start = System.currentTimeMillis();

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(Thread.currentThread().getName()).append(": Write lock requested for object [").append(object).append("].  Attempting to lock...").toString());
                }

                locked = tryWriteLock(object, nature, timeLeft);

                if (!locked) {

                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder(Thread.currentThread().getName()).append(": Write lock request failed for object [").append(object).append("]. Checking timeout...").toString());
                    }

                    if (timeout > 0L) {

                        timeLeft -= (System.currentTimeMillis() - start);

                        if (timeLeft <= 0L) {
                            throw new LockException(new StringBuilder("Timeout [").append(timeout).append("] occurred waiting for write lock on object [").append(object).append("].").toString());
                        }
                    }

                } else {

                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder(Thread.currentThread().getName()).append(": Write lock acquired for object [").append(object).append("]!").toString());
                    }
                }

                // wait until lock is acquired or until timeout occurs
            } while (!locked);

        } finally {

            if (nature == WriteLockNature.WAIT_CURRENT) {
                pendingWriteLocks.remove(object);
            }
        }

        return locked;
    }

    /**
     * Releases a prior acquired read lock.
     *
     * @param object lock object
     */
    public synchronized void releaseReadLock(final Object object) {

        // Removes one entry; other readers of the same object keep it read-locked. An object never
        // locked is left as is.
        acquiredReadLocks.remove(object);

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder(Thread.currentThread().getName()).append(": Read lock removed for object [").append(object).append("]!").toString());
        }

        // notify all blocking threads
        // that we've freed one of the read locks
        // and there may be more to find.
        notifyAll();
    }

    /**
     * Releases a prior acquired write lock.
     *
     * @param object lock object
     */
    public synchronized void releaseWriteLock(final Object object) {

        // Not checked against the caller; any thread can release any write lock.
        acquiredWriteLocks.remove(object);

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder(Thread.currentThread().getName()).append(": Write lock removed for object [").append(object).append("]!").toString());
        }

        // wake up all threads waiting for a lock
        notifyAll();
    }

    /**
     * Try to acquire a write lock on object.
     *
     * @param object  lock object
     * @param nature  wait nature
     * @param timeout time to wait if the lock is unavailable, 0 waits until notified
     * @return true if the lock was acquired
     */
    private boolean tryWriteLock(final Object object, final WriteLockNature nature, final long timeout) {

        // A writer needs no held read or write lock on the object; with WAIT_ALL, also no reader
        // still acquiring.
        if (acquiredReadLocks.contains(object)
                || acquiredWriteLocks.contains(object)
                || ((nature == WriteLockNature.WAIT_ALL) && pendingReadLocks.contains(object))) {

            // lock unavailable, wait
            try {
                // Returns false even when woken, so the caller's loop re-checks and recomputes the
                // time left.
                wait(timeout);

            } catch (InterruptedException ignore) {
                // The interrupt is only logged; the caller's loop then tries again.
                logger.error(new StringBuilder("ReadWriteLock interrupted waiting for write lock on [").append(object).append("]").toString());
            }

            return false;
        }

        // add to acquired locks
        acquiredWriteLocks.add(object);

        if (logger.isDebugEnabled()) {
            // Lists every write lock held, not only this one.
            for (Object locked : acquiredWriteLocks) {
                logger.debug(new StringBuilder("Lock Acquired On: ").append(locked.toString()).toString());
            }
        }

        return true;
    }

    /**
     * Try to acquire a read lock on object.
     *
     * @param object  lock object
     * @param timeout time to wait if the lock is unavailable
     * @return true if the lock was acquired
     */
    private boolean tryReadLock(final Object object, final long timeout) {

        // Only a held write lock blocks readers; pending writers do not, so overlapping reads can
        // keep a writer waiting.
        if (acquiredWriteLocks.contains(object)) {

            try {
                wait(timeout);
            } catch (InterruptedException ignore) {
                logger.warn(new StringBuilder("ReadWriteLock interrupted waiting for read lock on [").append(object).append("]").toString());
            }

            return false;
        }

        // Added once per reader; each entry needs its own release.
        acquiredReadLocks.add(object);

        return true;
    }
}
