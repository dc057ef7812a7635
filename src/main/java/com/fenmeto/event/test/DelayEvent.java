package com.fenmeto.event.test;

/**
 * Test event that asks SampleHandler to sleep for its delay, in milliseconds.
 */
public class DelayEvent extends SampleEvent {
    private static final long serialVersionUID = -5176893580398812373L;

    private long delay;

    public DelayEvent(String id, long delay) {
        super(id);
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
