/*
 * Serializable holder that pairs the poller settings with the thread manager settings read from
 * one threaded-poller XML document. ThreadedPollerDigester fills it, and ThreadedPollerFactory
 * splits it to build the poller and its ThreadManager.
 */
package com.fenmeto.poller.thread;

import com.fenmeto.poller.config.PollerConfig;
import com.fenmeto.thread.config.ThreadManagerConfig;

import java.io.Serializable;

public class ThreadedPollerConfig implements Serializable {
    private static final long serialVersionUID = 7314638377588164518L;
    /**
     * Set at the end of the thread-manager element; the poller settings arrive in the same way
     * from the poller element.
     */
    private ThreadManagerConfig threadManagerConfig;
    private PollerConfig pollerConfig;
    
    /**
     * @return the pollerConfig
     */
    public PollerConfig getPollerConfig() {
        return pollerConfig;
    }
    /**
     * @param pollerConfig the pollerConfig to set
     */
    public void setPollerConfig(PollerConfig pollerConfig) {
        this.pollerConfig = pollerConfig;
    }
    /**
     * @return the threadManagerConfig
     */
    public ThreadManagerConfig getThreadManagerConfig() {
        return threadManagerConfig;
    }
    /**
     * @param threadManagerConfig the threadManagerConfig to set
     */
    public void setThreadManagerConfig(ThreadManagerConfig threadManagerConfig) {
        this.threadManagerConfig = threadManagerConfig;
    }
    
}
