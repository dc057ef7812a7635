/*
 * Runs a threaded poller from the test-threaded-config.xml resource for 500000 ms, about eight
 * minutes, then waits up to 60000 ms for its jobs to finish before stopping it.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.IPoller;
import com.fenmeto.poller.error.PollerException;
import com.fenmeto.poller.thread.ThreadedPollerFactory;

public class TestThreadedPoller {

    public static void main(String[] args) {
        IPoller poller = null;
        try {
            ThreadedPollerFactory f = new ThreadedPollerFactory();
            poller = f.create(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("com/fenmeto/poller/test/test-threaded-config.xml"));            
            
            System.out.println("Starting");
            poller.start();
            
            System.out.println("Sleeping");
            Thread.sleep(500000);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                System.out.println("Stopping");
                // Skipped when create threw and left the poller null.
                if(poller != null) {
                    System.out.println("Waiting for completion...");
                    // A timeout here purges the remaining jobs and throws PollerException; the
                    // inner finally still stops the poller.
                    poller.waitForProcessCompletion(60000);
                    System.out.println("Stopped waiting.");
                }
            } catch(PollerException pe) {
                pe.printStackTrace();
            } finally {                
                if(poller != null) {
                    poller.stop(0);
                }
            }
            System.err.println("Stopped");
        }

    }
}
