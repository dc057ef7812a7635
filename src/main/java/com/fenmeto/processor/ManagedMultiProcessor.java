package com.fenmeto.processor;

import com.fenmeto.event.EventHandler;
import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.processor.config.MultiProcessorManagerConfig;
import com.fenmeto.processor.interfaces.IErrorHandler;
import com.fenmeto.thread.ThreadManagerException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ManagedMultiProcessor - extends MultiProcessor to provide a 
 * realistic implementation
 * 
 *
 */
public final class ManagedMultiProcessor extends MultiProcessor {
    
    static Logger logger = Logger.getLogger(ManagedMultiProcessor.class);
    
    //Process instances 
    private static Map<String, ManagedMultiProcessor> instances;
    
	/** The instance of the static singleton */
	private static ManagedMultiProcessor instance = new ManagedMultiProcessor();
    
    /** The runner */
    private Runner runner = null;

    /** The runner thread */
    private Thread runnerThread = null;

    /** The reaper, running while reapWorkers is set */
    private Reaper reaper = null;
    
    /**
     * Flag indicating if recovery should be attempt on idle
     */
    private volatile boolean recoverOnIdle = true;
    
    /**
     * Event handler fired when the processor is idle
     */
    private EventHandler idleHandler = null;
    
    /**
     * Error handler used by the processor to handle underlying problems
     * when firing event handlers
     */
    private IErrorHandler idleErrorHandler = null;
    
    /**
     * how long to wait before idle calls
     */
    private long idleDelay = 10000;
     
    /** FLag indicating if the reaper thread should be run */
    private volatile boolean reapWorkers = true;
    
    /** Time between iterations for the reaper thread to reap */
    private long reapDelay = 300000;
    
    /** Time allocated to execute a job, before it's considered late
     * by the reaper */
    private long workerJobTimeAllocation = 300000;
    
    /** Once a worker is marked for firing, the time before timing out */
    private long workerFinishTimeout = 60000;
    
    /** default idle time */
    private long waitLoopTime = 100;
	
	/**
	 * Get the instance - this is implemented as an unsynchronised static
	 * singleton - ie. CAVEAT EMPTOR!!!
	 * 
	 * @return the instance
	 * @deprecated Use {@link #getInstance(String)}
	 */
	@Deprecated
	public final static ManagedMultiProcessor getInstance() {
		// This instance is created at class load and is never put into the named map.
		// getInstance(String) never returns it, and start never initialises it.
		return instance; 
	}
	
	/**
	 * Get the named instance
	 * 
	 * @param name the name of the instance to get
	 * 
	 * @return the named instance or null if not found
	 */
	public final synchronized static ManagedMultiProcessor getInstance(String name) {
		
		//Check instances or initialise if null
		if (instances == null) {
			// This only looks up a name and never creates a processor. Only start registers names,
			// and an unknown name returns null.
			instances = new HashMap<String, ManagedMultiProcessor>();
		}
		
		//Get the named instance
		return instances.get(name);
		
	}
    
	/**
	 * Private constructor
	 */
	private ManagedMultiProcessor() {
		//Private 
	}
    
    /**
     * Runner thread
     *
     */
    private final class Runner implements Runnable {
        
    	/** run indicator */
        protected boolean running = false;
        
        /**
         * Recover jobs, then loop running idle tasks until finished
         *
         */
        public void run() {
        	
        	//Log start
        	logger.info("Starting runner thread in " + getClass().getName());

        	//Set running
        	running = true;
        	
        	//Recover incoming message loader jobs
        	int recovered = recoverInProcessJobs();
        	// Recovery runs once on the runner thread before the idle loop, so start returns
        	// before recovery finishes.
        	logger.info(recovered + " in-process jobs sent to recovery");
        	
        	//Do recovery
			recovered = recoverFailedJobs();
			
			//Log recovery
			logger.info(recovered + " jobs recovered");
        	
        	//Loop
            while (running) {
                
                //Wait
                synchronized (this) {
                    // running is checked again under the lock finish uses. A finish that lands
                    // between the loop test and wait then ends the loop at once instead of after a
                    // full idleDelay.
                    if (running) {
                        try {
                            // The wait returns early when finish calls notifyAll, and it may also
                            // wake spuriously.
                            this.wait(idleDelay);
                        } catch (InterruptedException ignore) {
                        											
                        	//Fire any error handlers
			                if (idleErrorHandler != null) {
			                	// An interrupt does not stop the loop. It is reported and the next
			                	// check of the queue follows.
			                	idleErrorHandler.handleError(ignore);
			                } else {
			                	ignore.printStackTrace();
			                }
							
                        }
                    }
                }
                
                //If there are no messages then assume we're idle
                if (getQueueSize() == 0) {
                    
                    // This skips idle work when finish woke the wait.
                    if (running) {
                    
                    	if (logger.isDebugEnabled()) {
                    		logger.debug("Running idle tasks...");
                    	}
                    	
	                	//Make sure recover on idle is set
	                	if (recoverOnIdle) {
	                		// While the queue stays empty, failed-job recovery repeats about every
	                		// idleDelay (10000 ms by default).
	                		int recoveredJobs = recoverFailedJobs();
	                		if (recoveredJobs != 0) {
	                			logger.info("Recovered ["
	                					+ recoveredJobs
	                					+ "] jobs");
	                		}
	                	}
	                
		                //If we have an idle handler, fire it!
		                if (idleHandler != null) {
					                
		                	//Fire an idle event
			                try {
							    // Each idle pass gets a new event. Only EventProcessorException is
							    // caught here, so any other exception from the handler leaves run
							    // and ends the runner thread.
							    idleHandler.handleEvent(new IdleEvent());
							} catch (EventProcessorException ex) {
							
								//Fire any error handlers
				                if (idleErrorHandler != null) {
				                	idleErrorHandler.handleError(ex);
				                } else {
				                	ex.printStackTrace();
				                }
							
							}
		                }
	                
                    }
                    
                }
            }
        	
        	//Log stop
        	logger.info("Runner thread in " + getClass().getName() + " stopped.");
        }
        
        /**
         * Finish the thread
         */
        protected synchronized void finish() {
        	logger.info("Stopping runner thread in " + getClass().getName());
            running = false;
    		// This wakes a waiting runner so it exits without sitting out the rest of idleDelay.
    		this.notifyAll();
        }
    }
    
    /**
     * Reaper thread
     *
     */
    private final class Reaper implements Runnable {
        
    	/** run indicator */
        protected boolean running = false;
        
        /**
         * Loop firing malingering workers until finished
         *
         */
        public void run() {
        	
        	//Log start
        	logger.info("Starting reaper thread in " + getClass().getName());

        	//Set running
        	running = true;

        	//Loop
            while (running) {
                
                //Wait
                synchronized (this) {
                    if (running) {
                        try {
                            // After finish wakes this wait, one more reap pass runs before the
                            // loop test ends it.
                            this.wait(reapDelay);
                        } catch (InterruptedException ignore) {
                            logger.error("Interrupted exception in Reaper Thread",
                                    ignore);
                        }
                    }
                }
                
        		if (logger.isDebugEnabled()) {
        			logger.debug("Reaper looking for malingering workers...");
        		}
        		
        		//Fire any workers that are no longer behaving
        		try {
					// These pass how long a job may run (default 300000 ms) and how long a fired
					// worker has to finish (default 60000 ms).
					getThreadManager().fireMalingeringWorkers(workerJobTimeAllocation,
							workerFinishTimeout);
				} catch (ThreadManagerException e) {
					logger.error("Error attempting to fire malingering workers", e);
				}
        		
            }
        	
        	//Log stop
        	logger.info("Reaper thread in " + getClass().getName() + " stopped.");
        }
        
        /**
         * Finish the thread
         */
        protected synchronized void finish() {
        	logger.info("Stopping reaper thread in " + getClass().getName());
            running = false;
    		this.notifyAll();
        }
    }
    
    /**
     * Starts a named processor using the supplied config
     * 
     * @param name the name of the processor to start
     * @param config the input stream containing the config 
     * 			to use to start
     * 
     * @throws EventProcessorException if already started or the config cannot be applied
     */
    public synchronized static void start(String name, InputStream config) throws EventProcessorException {
        
    	//Make sure not already started
    	if (instances != null && instances.get(name) != null) {
    		// Names are unique keys. A name stays taken after stop, because stop never removes it
    		// from the map.
    		throw new EventProcessorException("Multi processor ["
    				+ name
    				+ "] already started");
    	} 
    	
    	//Initialise instances if null
    	if (instances == null) {
    		instances = new HashMap<String, ManagedMultiProcessor>();
    	}
    	
    	//Create another instance of the processor and read in the config
        ManagedMultiProcessor instance = new ManagedMultiProcessor();
    	logger.info("Initialising multi processor ["
    			+ name
    			+ "]");
    	
        //Create config
        MultiProcessorManagerConfig pConfig
			= MultiProcessorFactory.parseConfig(config);
		
		//Initialise self and processors!
		instance.init(pConfig);
		
		//Set idle handler
		if (pConfig.getIdleHandlerClass() != null) {
		    try {
                // Both classes need a public no-arg constructor. Any load, create or cast failure
                // is wrapped and thrown before the name is registered, so start can be retried.
                // The error handler is loaded only when an idle handler class is set.
                instance.idleHandler = (EventHandler) Class.forName(
                        pConfig.getIdleHandlerClass()).newInstance();
                if (pConfig.getIdleErrorHandlerClass() != null) {
                    instance.idleErrorHandler = 
                        (IErrorHandler) Class.forName(
                                pConfig.getIdleErrorHandlerClass()).newInstance();
                }
                instance.idleHandler.init();
            } catch (Exception e) {  
            	throw new EventProcessorException(e);
            }
            
		}
		
		//Configure reaper thread
		instance.reapWorkers = pConfig.isReapWorkers();
		// The reaper settings come from the config only when reaping is on and the config gives
		// a value, and otherwise keep their defaults.
		if (instance.reapWorkers) {
            
		    //Set reaper parameters
		    if (pConfig.getReapDelay() > 0) {
		        instance.reapDelay = pConfig.getReapDelay();
		    }
		    if (pConfig.getWorkerJobTimeAllocation() > 0) {
		        instance.workerJobTimeAllocation = pConfig.getWorkerJobTimeAllocation();
		    }
		    if (pConfig.getWorkerFinishTimeout() > 0) {
		        instance.workerFinishTimeout = pConfig.getWorkerFinishTimeout();
		    }
		    instance.reaper = instance.new Reaper();
		    Thread reaperThread = new Thread(instance.reaper, name + " reaper");
		    reaperThread.setDaemon(true);
		    reaperThread.start();
            
		}
        
        // Create and start runner thread
        logger.info("Starting multi processor ["
    			+ name
    			+ "]");
        // The runner thread takes the processor's name. The instance is registered only after its
        // thread has started.
        instance.runner = instance.new Runner();
        instance.runnerThread = new Thread(instance.runner, name);
        instance.runnerThread.start();
        
        // Put in instances
		instances.put(name, instance);

    }    
    
    /**
     * Stop the processor, stopping a runner thread first and then calling
     * destroy
     * 
     * @param timeout the timeout for waiting for workers to complete
     */
    public synchronized void stop(long timeout) {

    	// This needs an instance made by start, because runner is null otherwise. finish does not
    	// join the runner thread, so destroy may overlap the end of an idle pass.
    	logger.info("Stop called with timeout of [" + timeout + " msecs]");
    	
    	//Stop runner and reaper
    	runner.finish();
    	if (reaper != null) {
    		reaper.finish();
    	}
    	if (idleHandler != null) {
    		idleHandler.destroy();
    	}

    	//Destroy the processor
    	destroy(timeout);
    	
    }

	/**
	 * @return the recoverOnIdle
	 */
	public boolean isRecoverOnIdle() {
		return recoverOnIdle;
	}

	/**
	 * @param recoverOnIdle the recoverOnIdle to set
	 */
	public void setRecoverOnIdle(boolean recoverOnIdle) {
		this.recoverOnIdle = recoverOnIdle;
	}

	/**
	 * @return the idleDelay
	 */
	public long getIdleDelay() {
		return idleDelay;
	}

	/**
	 * @param idleDelay the idleDelay to set
	 */
	public void setIdleDelay(long idleDelay) {
		this.idleDelay = idleDelay;
	}

	/**
	 * @return the idleHandler
	 */
	public EventHandler getIdleHandler() {
		return idleHandler;
	}

	/**
	 * @param idleHandler the idleHandler to set
	 */
	public void setIdleHandler(EventHandler idleHandler) {
		this.idleHandler = idleHandler;
	}

	/**
	 * @return the idleErrorHandler
	 */
	public IErrorHandler getIdleErrorHandler() {
		return idleErrorHandler;
	}

	/**
	 * @param errorHandler the idleErrorHandler to set
	 */
	public void setIdleErrorHandler(IErrorHandler errorHandler) {
		this.idleErrorHandler = errorHandler;
	}
	
	/**
	 * Blocking call which waits for job completion up to a max timeout.  Should
	 * only be called after the Managed Processor is running, otherwise
	 * the call will block indefinitely.
	 * 
	 * @param timeout an optional timeout, in milliseconds, to wait
	 * 
	 * @throws EventProcessorException if jobs do not complete
	 */
	public void waitForJobCompletion(long timeout) throws EventProcessorException {
		
		//Hold start time, current time and current size
		long start = System.currentTimeMillis();
		// A timeout of 0 or less means wait with no limit. An empty queue returns at once without
		// sleeping.
		long current = start;
		int size = getQueueSize();
		
		//Check if we have active tasks
		while (size > 0) {
			
			//If a timeout is specified, then check we're still OK
			if (timeout > 0) {
				
				//Get current time
				current = System.currentTimeMillis();
				
				//Check is the loop has been running too long
				if ((current - start) > timeout) {
					// The limit is checked before each sleep, so the throw can come up to one
					// waitLoopTime past the timeout. For example, with timeout 500 and
					// waitLoopTime 100 it comes after about six polls.
					throw new EventProcessorException("Timeout ["
							+ timeout
							+ "] occurred waiting for completion of jobs ["
							+ size
							+ "]");
				}
			}
			
			try {
				// An interrupt ends the wait as an EventProcessorException.
				Thread.sleep(waitLoopTime);
			} catch (InterruptedException e) {
				
				//Throw exception - not interrupted should be thrown if
				//running in managed mode
				throw new EventProcessorException(e);
				
			}
			
			//Get queue size
			size = getQueueSize();
		}
		
	}

	/**
	 * @return the waitLoopTime
	 */
	public long getWaitLoopTime() {
		return waitLoopTime;
	}

	/**
	 * @param waitLoopTime the waitLoopTime to set
	 */
	public void setWaitLoopTime(long waitLoopTime) {
		this.waitLoopTime = waitLoopTime;
	}
	
	public long getReapDelay() {
		return reapDelay;
	}

	public void setReapDelay(long reapDelay) {
		this.reapDelay = reapDelay;
	}

	public boolean isReapWorkers() {
		return reapWorkers;
	}

	public void setReapWorkers(boolean reapWorkers) {
		this.reapWorkers = reapWorkers;
	}

	public long getWorkerJobTimeAllocation() {
		return workerJobTimeAllocation;
	}

	public void setWorkerJobTimeAllocation(long reapThreshold) {
		this.workerJobTimeAllocation = reapThreshold;
	}

	public long getWorkerFinishTimeout() {
		return workerFinishTimeout;
	}

	public void setWorkerFinishTimeout(long fireThreshold) {
		this.workerFinishTimeout = fireThreshold;
	}

}
