/*
 * A job factory for tests that holds a fixed list of SampleJobs and shrinks it by one on each
 * pickup call, so repeated polls see the job count fall to zero. init must run first, because the
 * list is null until then.
 */
package com.fenmeto.poller.test;

import com.fenmeto.poller.IPoller;
import com.fenmeto.poller.IPollerJob;
import com.fenmeto.poller.IPollerJobFactory;
import com.fenmeto.poller.IPollerSource;
import com.fenmeto.poller.error.PollerException;

import java.util.List;
import java.util.Vector;

public class SampleJobFactory implements IPollerJobFactory {
    List<IPollerJob> jobs = null;
    int num;
    public SampleJobFactory(int num) {
        this.num = num;
    }
    
    public List<IPollerJob> getPickupJobs(IPollerSource source, IPoller poller)
            throws PollerException {        
        // With 200 jobs, the first call removes job #0 and returns 199; once the list is empty it
        // stays empty.
        if(jobs.size() > 0) {
            jobs.remove(0);
        }
        
        System.out.println("Returning ["+jobs.size()+"] jobs...");
        try {
            Thread.sleep(1000);
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        }
        // The same list object is returned every time.
        return jobs;
    }

    public List<IPollerJob> getProcessJobs(IPollerSource source, IPoller poller)
            throws PollerException {
        return null;
    }

    public void init(IPollerSource source, IPoller poller)
            throws PollerException {
        jobs = new Vector<IPollerJob>(num);
        
        for(int i=0; i<num; i++) {
            jobs.add(new SampleJob(i));
        }
    }
}
