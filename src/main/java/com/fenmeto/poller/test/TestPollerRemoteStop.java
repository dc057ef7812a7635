/*
 * Stops a running poller from another process: it reads the poller settings from the
 * test-config.xml resource, looks up the remote controller in the RMI registry on localhost, and
 * asks it to stop with a 10000 ms timeout.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.config.PollerConfig;
import com.fenmeto.poller.file.FilePollerFactory;
import com.fenmeto.poller.remote.IPollerController;

import java.rmi.Naming;

public class TestPollerRemoteStop {

    public static void main(String[] args) {
        
        try {
            FilePollerFactory f = new FilePollerFactory();
            PollerConfig config = f.parse(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("com/fenmeto/poller/test/test-config.xml"));
            
            // An RMI port of 1099 gives the name //localhost:1099/ followed by the remote control
            // class name.
            IPollerController controller = (IPollerController)Naming.lookup(
                    "//localhost:"+config.getRmiPort()+"/"+config.getRemoteControlClass());
            System.out.println("Remote Stop");
            
            controller.stop(10000);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
