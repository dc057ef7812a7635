/*
 * Holds a maintenance handler's type name and a set of string properties, which start empty and
 * are filled one key at a time.
 */
package com.fenmeto.event.config;

import java.io.Serializable;
import java.util.Properties;

/**
 * Configuration of a maintenance handler: its type and its properties.
 */
public class MaintenanceHandlerConfig implements Serializable {

    private static final long serialVersionUID = 2740155870906398527L;

    private String type;
    /**
     * Created with the object and never replaced, so getProperty on an unset key returns null
     * rather than failing.
     */
    private final Properties properties = new Properties();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
