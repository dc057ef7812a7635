/*
 * Builds a threaded poller from an XML stream. The stream is parsed into a ThreadedPollerConfig,
 * and the poller is created from its poller settings. A ThreadManager built from its thread
 * manager settings is then attached, and the manager's job listener is linked back to the poller.
 */
package com.fenmeto.poller.thread;

import com.fenmeto.config.IBaseDigester;
import com.fenmeto.poller.IPoller;
import com.fenmeto.poller.PollerFactory;
import com.fenmeto.poller.config.PollerConfig;
import com.fenmeto.poller.error.PollerException;
import com.fenmeto.thread.ThreadManager;
import com.fenmeto.thread.ThreadManagerFactory;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ThreadedPollerFactory<P extends IPoller> extends PollerFactory<P> {    
    private Logger logger = Logger.getLogger(ThreadedPollerFactory.class);
    
    public IPoller create(InputStream in) throws PollerException {
        ThreadedPollerDigester digester = new ThreadedPollerDigester();
        digester.init();
        return create(in,digester);
    }

    public PollerConfig parse(InputStream in) throws Exception {
        ThreadedPollerDigester digester = new ThreadedPollerDigester();
        digester.init();
        ThreadedPollerConfig baseConfig = (ThreadedPollerConfig)digester.parse(in);        
        // Only the poller settings are returned; the thread manager settings are dropped.
        return baseConfig.getPollerConfig();
    }

    @Override
    public P create(InputStream in, IBaseDigester digester) throws PollerException {
        P poller = null;
        try {
            ThreadedPollerConfig baseConfig = (ThreadedPollerConfig)digester.parse(in);
            PollerConfig config = baseConfig.getPollerConfig();
            poller = create(config);
            // A poller that is not a ThreadedPoller is returned without a manager.
            if(poller instanceof ThreadedPoller) {
                ThreadedPoller tpoller = (ThreadedPoller)poller;
                ThreadManagerFactory factory = new ThreadManagerFactory();
                ThreadManager manager = factory.create(baseConfig.getThreadManagerConfig());
                tpoller.setManager(manager);
                
                if(manager.getJobListener() != null) {
                    // Only a ThreadedJobListener can count jobs and wake the poller, so any other
                    // listener type is rejected.
                    if(manager.getJobListener() instanceof ThreadedJobListener == false) {
                        throw new PollerException("Job listeners added to threaded pollers must be instances of "+
                                ThreadedJobListener.class);
                    }
                
                    ((ThreadedJobListener)manager.getJobListener()).setPoller(tpoller);
                } else {
                    // Without a listener, waitForProcessCompletion returns 0 at once and
                    // getJobsRemaining reports 0.
                    logger.warn("No job listener found for threaded poller.  The poller will not wait for " +
                    		"job completion without a ["+ThreadedJobListener.class+"] listener.");
                }
            }
        } catch(Exception e) {
            // Every failure comes out wrapped in a PollerException, including the PollerException
            // thrown above and a root object that is not a ThreadedPollerConfig.
            throw new PollerException(e);
        }
        
        return poller;
    }
    
}
