/*
 * Manual harness for the ReadWriteLock singleton, where each instance is a thread that takes a
 * read or write lock on a shared key, holds it for one second and releases it, repeated per
 * iteration. It logs every step so the order of contention shows in the log.
 */
package com.fenmeto.thread.test;

import com.fenmeto.thread.LockException;
import com.fenmeto.thread.ReadWriteLock;

import org.apache.log4j.Logger;

/**
 * ReadWriteLock test.
 */
public class ReadWriteLockTest extends Thread {
    
    static Logger logger = Logger.getLogger(ReadWriteLockTest.class);
    
    int id;
    int iterations;
    Object key = null;
    String type = "read";
    
    public ReadWriteLockTest(int id, int iterations, Object key, String type) {
        this.id = id;
        this.iterations = iterations;
        this.key = key;
        this.type = type;
    }
    
    public void run() {
        // Any type other than "read", ignoring case, takes the write path.
        boolean read = type.equalsIgnoreCase("read");
        
        for (int i=0; i<iterations; i++) {
            logger.info("Locker [" + id + "] attempting to acquire " + type + " lock.");
            
            if (read) {
                try {
                    ReadWriteLock.getInstance().acquireReadLock(key);
                } catch (LockException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ReadWriteLock.getInstance().acquireWriteLock(key);
                } catch (LockException e) {
                    e.printStackTrace();
                }
            }
            
            logger.info("Locker [" + id + "] acquired " + type + " lock.");
            
            try {
                // The one-second hold is what lets the log show whether other lockers on the same
                // key overlap with this one.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Releases the same kind of lock that was requested, on the same key object.
            if (read)
                ReadWriteLock.getInstance().releaseReadLock(key);
            else
                ReadWriteLock.getInstance().releaseWriteLock(key);
            
            logger.info("Locker [" + id + "] released " + type + " lock.");
        }
    }
    
    public static void main(String[] args)
    {
        try {
            int threads = 10;
            int iterations = 1;
            String type = "write";
            String key = "mutex";
            
            ReadWriteLockTest[] lockers = new ReadWriteLockTest[threads];
            
            for (int i=0; i<lockers.length; i++) {
                // With 10 threads the type flips at index 5, so lockers 0 to 4 request write locks
                // and 5 to 9 read locks, all on the key "mutex".
                if (i == (lockers.length / 2))
                    type = "read";
                
                lockers[i] = new ReadWriteLockTest(i, iterations, key, type);
            }
            
            for (int i=0; i<lockers.length; i++) {
                // Threads start in index order, but main does not join them and returns while they
                // still run.
                lockers[i].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
