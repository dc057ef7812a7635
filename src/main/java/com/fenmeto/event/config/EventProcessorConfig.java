/*
 * Holds the settings of one event processor as plain fields. Handler configs build up one at a
 * time through addHandler, in the order they are added, while the observer and maintenance handler
 * configs are each set whole.
 */
package com.fenmeto.event.config;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Configuration of one event processor: its name, type, handlers, observer and maintenance
 * handler.
 */
public class EventProcessorConfig implements Serializable {

    private static final long serialVersionUID = 4906210575930817470L;

    private String name;
    private String type;
    /**
     * Starts false until setPrimary is called.
     */
    private boolean primary;
    /**
     * A LinkedList keeps the order the handlers were added and accepts the same config more than
     * once.
     */
    private List<EventHandlerConfig> handlers;
    private HandlerObserverConfig observerConfig;
    /**
     * Both this and observerConfig stay null until they are set.
     */
    private MaintenanceHandlerConfig maintenanceHandlerConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * The list is created on the first handler, so this returns null until one is added.
     */
    public synchronized void addHandler(EventHandlerConfig handler) {
        if (handlers == null) {
            handlers = new LinkedList<EventHandlerConfig>();
        }
        handlers.add(handler);
    }

    /**
     * Returns the list itself, not a copy, so changes made through it show up here without taking
     * addHandler's lock.
     */
    public List<EventHandlerConfig> getHandlers() {
        return handlers;
    }

    public HandlerObserverConfig getObserverConfig() {
        return observerConfig;
    }

    public void setObserverConfig(HandlerObserverConfig observerConfig) {
        this.observerConfig = observerConfig;
    }

    public MaintenanceHandlerConfig getMaintenanceHandlerConfig() {
        return maintenanceHandlerConfig;
    }

    public void setMaintenanceHandlerConfig(MaintenanceHandlerConfig maintenanceHandlerConfig) {
        this.maintenanceHandlerConfig = maintenanceHandlerConfig;
    }
}
