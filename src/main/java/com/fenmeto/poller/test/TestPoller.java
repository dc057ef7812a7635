/*
 * Runs a file poller for about one second: it builds the poller from the test-config.xml resource
 * on the classpath, starts it, sleeps, and then stops it with a timeout of 0.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.IPoller;
import com.fenmeto.poller.file.FilePollerFactory;

public class TestPoller {

    public static void main(String[] args) {
        IPoller poller = null;
        try {
            FilePollerFactory f = new FilePollerFactory();
            poller = f.create(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("com/fenmeto/poller/test/test-config.xml"));            
            
            System.out.println("Starting");
            poller.start();
            
            System.out.println("Sleeping");
            Thread.sleep(1000);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            System.out.println("Stopping");
            // The poller stays null if create threw, and then there is nothing to stop.
            if(poller != null) {
                poller.stop(0);
            }
            System.err.println("Stopped");
        }

    }
}
