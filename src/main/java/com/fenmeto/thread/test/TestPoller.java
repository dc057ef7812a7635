/*
 * Console driver that builds a thread manager from the classpath resource sample-config.xml,
 * starts it, queues 100 SampleJob instances and then stops it.
 */
package com.fenmeto.thread.test;

import com.fenmeto.thread.ThreadManager;
import com.fenmeto.thread.ThreadManagerException;
import com.fenmeto.thread.ThreadManagerFactory;

public class TestPoller {

    public static void main(String[] args) {
        ThreadManager manager = null;
        try {
            ThreadManagerFactory factory = new ThreadManagerFactory();
            // The config is read through the context class loader, so the XML must be on the
            // runtime classpath.
            manager = factory.create(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/fenmeto/thread/test/sample-config.xml"));

            System.out.println(manager.getName());

            manager.start();

            for(int i=0; i<100; i++)
            {
                manager.addJob(new SampleJob());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because stop sits in finally, a failure while adding jobs still stops any created
            // manager; a failed create leaves it null.
            if (manager != null) {
                try {
                    System.out.println("waiting to finish...");
                    manager.stop();
                } catch (ThreadManagerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
