/*
 * Test maintenance handler that asks for maintenance after every maxEvents processed events and
 * then only prints the count.
 */
package com.fenmeto.event.test;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventProcessor;
import com.fenmeto.event.IMaintenanceHandler;
import com.fenmeto.event.config.MaintenanceHandlerConfig;
import com.fenmeto.event.error.EventProcessorException;

public class SampleMaintenanceHandler implements IMaintenanceHandler {

    private int maxJobs = -1;

    public SampleMaintenanceHandler() {
    }

    public boolean runMaintenance(EventProcessor processor, Event event) {
        // True when the count is positive and a multiple of maxJobs. With maxEvents 3 it fires at
        // counts 3, 6, 9 and so on.
        if (processor.getNumProcessed() > 0 && processor.getNumProcessed() % maxJobs == 0) {
            return true;
        }
        return false;
    }

    public void handleMaintenance(EventProcessor processor, Event event) throws EventProcessorException {
        System.out.println("Processing maintenance [" + processor.getNumProcessed() + "]");
    }

    public void init(MaintenanceHandlerConfig config) {
        // Reads the maxEvents property, which the digester fills from maintenance param elements.
        maxJobs = Integer.parseInt(config.getProperty("maxEvents"));
    }
}
