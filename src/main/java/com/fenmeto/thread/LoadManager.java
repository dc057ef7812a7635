/*
 * Throttles access per string key. requestAccess keeps one lease per key, made of a start time and
 * a length in milliseconds. A caller blocks until the lease in force for its key has run out, then
 * leaves a new lease of its own requested length. Every call goes through the single shared
 * instance and its monitor, which wait() releases while blocking, so callers for the same key
 * queue up one lease after another.
 */
package com.fenmeto.thread;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Enforces a minimum interval between access requests for the same key.
 */
public final class LoadManager {

    private final static LoadManager instance = new LoadManager();

    static Logger logger = Logger.getLogger(LoadManager.class);

    /**
     * Maps each key to its current lease; it is guarded by the instance monitor and entries are
     * never removed here.
     */
    private Map<String, Lease> leases = new HashMap<String, Lease>();

    /**
     * @return LoadManager instance
     */
    public final static LoadManager getInstance() {
        return instance;
    }

    /**
     * The wait given here applies to the next caller for the key, not to this one: this call is
     * delayed only by the lease that a previous call left behind.
     */
    public synchronized void requestAccess(String key, long wait) {

        long delay;
        long time = System.currentTimeMillis();
        Lease lease = leases.get(key);

        if (lease == null) {
            lease = new Lease(key, time, wait);
            leases.put(key, lease);

        } else {

            long leaseTime = lease.getLeaseTime();
            long leaseLife = lease.getLeaseLife();
            // This is negative when an earlier waiter has pushed the lease start into the future.
            // For example, a lease at 1000 for 500 and a call at 1200 give a delay of 300 and move
            // the start to 1500. A call at 1250 then sees alive as -250 and waits the new lease
            // life plus 250.
            long alive = (time - leaseTime);

            if (alive < leaseLife) {
                delay = leaseLife - alive;
                // The lease is taken now from the end of this wait, so a call for the key made
                // meanwhile waits after this one.
                lease.setLeaseLife(wait);
                lease.setLeaseTime(time + delay);

                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Wait ").append(delay).append(" msecs for key [").append(key).append("]").toString());
                    }

                    wait(delay);
                    // The new lease counts from when the wait ended, unless a call made meanwhile
                    // has taken it from a later time.
                    time = System.currentTimeMillis();

                } catch (InterruptedException ie) { }
            }

            // This is skipped when a call that arrived during this one's wait has already set a
            // later start, so this call does not pull the lease back.
            if (lease.getLeaseTime() <= time) {
                lease.setLeaseLife(wait);
                lease.setLeaseTime(time);
            }
        }
    }

    /**
     * Exercises requestAccess on one key. The second call blocks about 5001 ms. After the 4000 ms
     * sleep, the third blocks for the remaining 1001 ms, and the fourth for about 10001 ms. The
     * fifth also waits about 10001 ms, because its delay comes from the previous call's lease, not
     * from its own 1001.
     */
    static public void main(final String[] args) {

        try {

            System.out.println(new StringBuilder("Acquiring lease \t").append(System.currentTimeMillis()).toString());
            getInstance().requestAccess("test", 5001);
            System.out.println(new StringBuilder("Acquired \t\t").append(System.currentTimeMillis()).toString());
            System.out.println(new StringBuilder("Acquiring lease \t").append(System.currentTimeMillis()).toString());
            getInstance().requestAccess("test", 5001);
            System.out.println(new StringBuilder("Acquired \t\t").append(System.currentTimeMillis()).toString());
            System.out.println("Sleeping");
            Thread.sleep(4000);
            System.out.println(new StringBuilder("Acquiring lease \t").append(System.currentTimeMillis()).toString());
            getInstance().requestAccess("test", 10001);
            System.out.println(new StringBuilder("Acquired \t\t").append(System.currentTimeMillis()).toString());
            System.out.println(new StringBuilder("Acquiring lease \t").append(System.currentTimeMillis()).toString());
            getInstance().requestAccess("test", 10001);
            System.out.println(new StringBuilder("Acquired \t\t").append(System.currentTimeMillis()).toString());
            System.out.println(new StringBuilder("Acquiring lease \t").append(System.currentTimeMillis()).toString());
            getInstance().requestAccess("test", 1001);
            System.out.println(new StringBuilder("Acquired \t\t").append(System.currentTimeMillis()).toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final class Lease {

        private String key;
        private long leaseTime;
        private long leaseLife;

        public Lease(final String key, final long leaseTime, final long leaseLife) {
            this.key = key;
            this.leaseTime = leaseTime;
            this.leaseLife = leaseLife;
        }

        public String getKey() {
            return key;
        }

        public void setKey(final String key) {
            this.key = key;
        }

        public long getLeaseLife() {
            return leaseLife;
        }

        public void setLeaseLife(final long leaseLife) {
            this.leaseLife = leaseLife;
        }

        public long getLeaseTime() {
            return leaseTime;
        }

        public void setLeaseTime(final long leaseTime) {
            this.leaseTime = leaseTime;
        }

        @Override
        public boolean equals(Object obj) {
            // Leases compare and hash by key alone.
            return this.key.equals(((Lease) obj).key);
        }

        @Override
        public int hashCode() {
            return this.key.hashCode();
        }
    }
}
