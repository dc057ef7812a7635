/*
 * Runs the sample config end to end. It builds and initialises a manager, sends one event to the
 * processor named MasterProcessor and then seven to the primary processor. Finally it reports the
 * primary processor's total processing time.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.EventProcessor;
import com.fenmeto.event.EventProcessorFactory;
import com.fenmeto.event.EventProcessorManager;

public class TestProcessor {

    public static void main(String args[]) {
        try {
            EventProcessorFactory factory = new EventProcessorFactory();
            EventProcessorManager manager = factory.create(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/fenmeto/event/test/sample-config.xml"));
            // The manager is initialised before any processor is asked to handle events.
            manager.init();
            EventProcessor processor = manager.getPrimaryProcessor();
            EventProcessor test = manager.getProcessor("MasterProcessor");
            test.processEvent(new SampleEvent("test"));
            processor.processEvent(new SampleEvent("sample"));
            processor.processEvent(new SampleEvent("sample"));
            processor.processEvent(new SampleEvent("sample"));
            // SampleHandler sleeps 6000 ms for this event instead of its usual 100 ms.
            processor.processEvent(new DelayEvent("delay", 6000));
            processor.processEvent(new SampleEvent("sample"));
            processor.processEvent(new SampleEvent("sample"));
            processor.processEvent(new SampleEvent("sample"));
            manager.destroy();
            System.out.println("Time Taken: " + processor.getTotalProcessTime() + " milliseconds");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
