/*
 * Holds the manager's name and its processor configs in the order they were added.
 */
package com.fenmeto.event.config;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class EventProcessorManagerConfig implements Serializable {

    private static final long serialVersionUID = -7471603243514183663L;

    private List<EventProcessorConfig> processors;
    private String name;

    public EventProcessorManagerConfig() {
    }

    public synchronized void addProcessor(EventProcessorConfig processor) {
        // The list is created on the first add, so getProcessors returns null until a processor is
        // added or a list is set.
        if (processors == null) {
            processors = new LinkedList<EventProcessorConfig>();
        }
        processors.add(processor);
    }

    public List<EventProcessorConfig> getProcessors() {
        return processors;
    }

    /**
     * Replaces the list reference outright, so later adds go into the supplied list.
     */
    public void setProcessors(List<EventProcessorConfig> children) {
        this.processors = children;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
