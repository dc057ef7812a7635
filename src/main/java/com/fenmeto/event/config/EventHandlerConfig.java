package com.fenmeto.event.config;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of one event handler: its name, type, priority and parameters.
 */
public class EventHandlerConfig implements Serializable {

    private static final long serialVersionUID = -1297745312841160183L;

    private String name;
    private String type;
    private int priority;
    private Map<String, String> parameters;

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

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The map is created on the first parameter, so getParameters returns null until one is
     * added.
     */
    public synchronized void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new LinkedHashMap<String, String>();
        }
        parameters.put(key, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
