/*
 * Builds a manager from the sample config on the classpath through the factory and prints its
 * name. Any failure is printed as a stack trace.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.EventProcessorFactory;
import com.fenmeto.event.EventProcessorManager;

public class TestFactory {
    public static void main(String[] args) {
        try {
            EventProcessorFactory factory = new EventProcessorFactory();
            EventProcessorManager processor = factory.create(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/fenmeto/event/test/sample-config.xml"));
            System.out.println(processor.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
