/*
 * Parses the sample config from the classpath with the digester and casts the result to the root
 * manager config.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.config.EventProcessorDigester;
import com.fenmeto.event.config.EventProcessorManagerConfig;

public class TestDigest {

    public TestDigest() {
    }

    public static void main(String args[]) {
        try {
            EventProcessorDigester digester = new EventProcessorDigester();
            // The rules must be registered before parse is called.
            digester.init();
            EventProcessorManagerConfig root = (EventProcessorManagerConfig)digester.parse(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/fenmeto/event/test/sample-config.xml"));
            root.getProcessors();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
