/*
 * A bare IPollerJob for tests whose id is built from its index, so index 7 gives "Sample Job #7";
 * its found date and description are null.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.IPollerJob;

import java.util.Date;
import java.util.Map;

public class SampleJob implements IPollerJob {
    int index;
    
    public SampleJob(int index) {
        this.index = index;
    }
    
    public String getId() {
        return "Sample Job #"+index;
    }

    public Date getDateFound() {
        return null;
    }

    public Map<String, Object> describeJob() {
        return null;
    }
}
