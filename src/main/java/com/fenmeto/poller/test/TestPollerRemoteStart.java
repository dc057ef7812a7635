/*
 * Builds a file poller from the test-config.xml classpath resource and starts it, making no stop
 * call; TestPollerRemoteStop reads the same config to stop a poller over RMI.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.IPoller;
import com.fenmeto.poller.file.FilePollerFactory;

public class TestPollerRemoteStart {

    public static void main(String[] args) {
        IPoller poller = null;
        try {
            FilePollerFactory f = new FilePollerFactory();
            poller = f.create(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("com/fenmeto/poller/test/test-config.xml"));
            
            System.out.println("Starting");
            poller.start();
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
