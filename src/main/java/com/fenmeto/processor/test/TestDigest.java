/*
 * Checks that test-multi-config.xml from the classpath digests into a MultiProcessorManagerConfig.
 * init is called before parse, and the parsed result is only read.
 */
package com.fenmeto.processor.test;

import com.fenmeto.processor.config.MultiProcessorDigester;
import com.fenmeto.processor.config.MultiProcessorManagerConfig;

/**
 * Test digester
 *
 */
public class TestDigest {

    /**
     * Main test method 
     * 
     * @param args arguments
     */
    public static void main(String[] args) {
        try {
            MultiProcessorDigester digester = new MultiProcessorDigester();
            digester.init();
            // The cast turns an unexpected root object into a ClassCastException, which is caught
            // below.
            MultiProcessorManagerConfig config = (MultiProcessorManagerConfig)digester.parse(Thread
                    .currentThread()
                    .getContextClassLoader()
                    .getResourceAsStream("com/fenmeto/processor/test/test-multi-config.xml"));
            // The returned value is discarded; the call only exercises the getter and any
            // exception it raises.
            config.getEventProcessorManagerConfig();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
