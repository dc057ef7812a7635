/*
 * Holds the observer's two settings as strings, which the digester can overwrite from maxRunTime
 * and checkTime attributes.
 */
package com.fenmeto.event.config;

public class HandlerObserverConfig {

    private String maxRunTime;
    private String checkTime;

    public HandlerObserverConfig() {
        // These defaults apply when the XML gives no attribute.
        this.maxRunTime = "60000";
        this.checkTime = "5000";
    }

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public String getMaxRunTime() {
        return maxRunTime;
    }

    public void setMaxRunTime(String maxRunTime) {
        this.maxRunTime = maxRunTime;
    }
}
