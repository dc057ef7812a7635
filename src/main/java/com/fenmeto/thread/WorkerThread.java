package com.fenmeto.thread;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Thread that drains its own FIFO job queue and waits on its own monitor when the queue is empty.
 * Its name shows the queue size, e.g. "worker-1 (3)".
 */
public abstract class WorkerThread extends Thread implements IManagedWorkerThread {
	
	static Logger logger = Logger.getLogger(WorkerThread.class);	
	private LinkedList<Job> jobs;
	private boolean running = true;
	private boolean stopping = false;
	private long retrySleepTime = 1000;
	private long sleepBetweenJobs = 100;
	private boolean retry = false;
	private boolean acceptingNewJobs = false;
    private int maxRetries = 3;
	private ThreadManager manager;          // manager if the thread is managed
	private Map<String, String> configuration;   // configuration information about the worker thread                         
	private volatile int jobsCompleted;     // The total number of jobs completed
	private volatile int jobsAssigned;      // the total number of jobs assigned 
	private volatile long currentJobStartTime = 0;
	private String baseName;

	// Hold the last thrown exception that was not handled by another thread
	protected Throwable lastReportedError;
	
	/**
	 * Hold a reference to the current job.
	 */
	protected Job currentJob;
    private long timeCurrentJobCommenced;
	
	public WorkerThread() {
		super();
	}
	
	public WorkerThread(String name) {
		super(name);
	}

	
	@Override
	public void run() {
	
        // Save the thread's initial assigned name
        baseName = getName();
	    
        boolean jobsProcessed = false;
        
        // Update thread with number of jobs in queue at start
        setName(baseName + " (" + 0 + ")");
	    
		while (running) {
        
            // check to see if jobs queued up
            if (logger.isDebugEnabled())
                logger.debug("Looking for jobs...");
            if (moreJobs()) {
                jobsProcessed = true;
                
                // Update thread name with number of jobs in queue
                setName(baseName + " (" + jobs.size() + ")");
                
				try {
					if (logger.isDebugEnabled())
						logger.debug("Jobs found.  Requesting next job");
					currentJob = pop();
					// purgeJobs may have emptied the queue since moreJobs() was asked
					if (currentJob == null)
						continue;
					if (logger.isDebugEnabled())
						logger.debug("Got next job ["+currentJob.getId()+"] processing...");
					
					// Record time when the job starts
                    timeCurrentJobCommenced = System.currentTimeMillis();
					beginJob(currentJob);
					
					// Run the job
					processJob(currentJob);
					
					// Job completed successfully
                    completeJob(currentJob, true);
                    
                    // reset so we know that no job is in process
                    timeCurrentJobCommenced = -1;
					
					// update thread name with number of jobs in queue
					setName(baseName + " (" + jobs.size() + ")");
					
					if (logger.isDebugEnabled())
						logger.debug("Job ["+currentJob.getId()+"] processed.");
					
				} catch (Throwable ex) {
					
					// A job pushed back for a retry is not complete yet
					boolean requeued = false;
					try {
						lastReportedError = ex;
					    					    
					    if (retry) {
				            // With maxRetries 3, a failing job runs at most 4 times: the first
				            // attempt plus 3 retries.
				            if (currentJob.getNumRetries() < this.maxRetries) {
				                currentJob.setNumRetries(currentJob.getNumRetries() + 1);
				                
				                logger.warn("Worker ["+getName()+"] failed to process job ["+currentJob.getId()+"], retrying ("+currentJob.getNumRetries()+"/"+maxRetries+")");
				                
				                // report exception and job, if available
                                reportException(ex, currentJob);
				                
				                // Sleep a little, then push job back to thread
				                try {
				                    // The sleep blocks this worker, so queued jobs wait too. If
				                    // the sleep is interrupted, the job is not re-queued.
				                    Thread.sleep(retrySleepTime);
				                    // push increments jobsAssigned, so it is decremented first and
				                    // a retried job counts only once.
				                    jobsAssigned--;
				                    push(currentJob);
				                    requeued = true;
				                } catch (InterruptedException iex) {
				                    reportException(iex, currentJob);
				                }
				            } else {
				                logger.warn("Worker ["+getName()+"] has exceeded max retries ("+maxRetries+") for job ["+currentJob.getId()+"].  Job aborted.");    
                                handleException(ex, currentJob);
				            }
				        } else {
						    handleException(ex, currentJob);
						}
					} finally {
					    // Notify job completed unsuccessfully
					    if (!requeued) {
					        completeJob(currentJob, false);
					    }
					}
				}
				
			} else {
				
			    if (logger.isDebugEnabled())
			        logger.debug("No jobs found.");
			    if (jobs != null) {
	                setName(baseName + " (" + jobs.size() + ")");
			    } else {
	                setName(baseName + " (" + 0 + ")");
			    }
			    
				// If no jobs, wait for thread notify
				synchronized (this) {
					if (stopping)
						running = false;
				
					// a job pushed since moreJobs() was asked is run rather than slept on
					if (running && !moreJobs()) {
						try {
							// before wait, check to see if managed, if so, ask manager to terminate worker (if needed)
                
							// If there were jobs there, then notify manager that the worker has completed.
	  					    if (jobsProcessed && manager != null && manager.notifyWorkComplete(this)) {
	  					        // Set run flag to false
	  					        running = false;
	  					        if (logger.isDebugEnabled())
	  					            logger.debug(getName()+": Committing suicide...");
	  					        
	  					        // Sanity check
	  					        boolean moreJobs = moreJobs(); 
	  					        if (moreJobs) {
	  					            logger.error("There are remaining jobs for worker " + getName() + " after death!  This should NEVER happen!");
	  					        }
	  					        
	  					      // Notify any threads waiting for this thread to immediately die.
	                            notifyAll();
	  					        
	  					    } else {
		                    	    if (logger.isDebugEnabled())
		                    	        logger.debug(getName()+": Waiting for jobs...");
		                			// Has no timeout. It is woken by push or finish, and the outer
		                			// loop re-checks the queue and the flags after every wake-up.
		                			wait(); 
		                	        if (logger.isDebugEnabled())
		                	            logger.debug(getName()+": Waking up...");
	  					    }
	  					    
	  					  jobsProcessed = false;
	  					    
                		} catch (InterruptedException iex) {
                			// Interrupted by another thread, this can mean this one was killed --- do nothing
                		}
                	} 
            	}       	
        	} 
    	}
  	}
	
	/**
	 * Check to see if the worker is malingering and has not finished his job in 
	 * a timely fashion.  This is determined by the caller...
	 * @param time time measured in milliseconds a job is malingering
	 * @return True if the worker has a job and the job has taken too long.  False otherwise.
	 */
	public synchronized boolean isMalingering(long time) {
		if (moreJobs()) {
			long current = System.currentTimeMillis();
			// Only reports true while further jobs are still queued. A single running job with an
			// empty queue never counts, and stopping hides queued jobs.
			if (currentJobStartTime > 0 && (current - currentJobStartTime) > time) {
				return true;
			}
		}
		return false;
	}
	
    /**
	 * Push a job onto the FIFO queue
	 * 
	 * @param job a job to queue up, not-null
	 */
	protected synchronized void push(Job job) {
	    if (jobs == null) {
	        jobs = new LinkedList<Job>();
	    }
		if (logger.isDebugEnabled())
		    logger.debug("Adding job ["+job.getId()+"] to queue for " + getName());
	    jobs.add(job);
	    jobsAssigned++;
	    notifyAll();
	}
	
	private synchronized void beginJob(Job job) {
	    job.setStartTime(new Date());

	    currentJobStartTime = System.currentTimeMillis();
	}
	
	/**
	 * The manager is notified while this worker's monitor is held, after the end time, the
	 * finished flag and the counter are updated.
	 */
	private synchronized void completeJob(Job job, boolean success) {
		job.setEndTime(new Date());
	    job.setFinished(success);
	    jobsCompleted++;
	    
	    // A worker without a manager runs on its own
	    if (manager != null)
	        manager.notifyJobComplete(this, job);
	}
	
	private synchronized WorkerJob pop() {
	    if (jobs != null && jobs.size() > 0) {
	        return (WorkerJob)jobs.remove();
	    } else {
	        return null;
	    }
	}
	
	
	private synchronized boolean moreJobs() {
	    int iJobs = 0;
	  
	    if (jobs != null)
	        iJobs = jobs.size();
	    // Once stopping, queued jobs are reported as absent and left in the queue rather than
	    // removed, so isIdle is true during shutdown.
	    if (stopping) {
	        if (iJobs > 0) {
		        logger.info("Worker ["+getName()+"] has " + iJobs + " still to process, but received stop command and will abandon remaining jobs");
	        }
	        return false;
	    }
	    if (iJobs > 0) {
	        return true;
	    }
	    return false;
	}

	public boolean isIdle() {
	    return !moreJobs();
	}
	
	protected void finish() throws WorkerThreadException {
	    finish(0);
	}
	
	/**
	 * join releases this monitor while waiting, which lets the worker enter its synchronized wait
	 * block and see stopping. A timeout of 0 waits without limit. This must not be called from the
	 * worker's own thread.
	 */
	protected synchronized void finish(long timeout) throws WorkerThreadException {
		
		if (running) {
			stopping = true;
			if (logger.isInfoEnabled())
			    logger.info("Attempting to signal stop for [" + getName() + "]");
			notifyAll();
			     
			try {
				join(timeout);
			} catch (InterruptedException iex) {
			}
			
			try {
        		// Still alive after the timeout: it is interrupted, closed and marked stopped,
        		// then an exception is thrown with the last error as cause. doFinish runs either
        		// way.
        		if (this.isAlive()) {
        			try {
	        			interrupt();
        			} finally {
        			   close();
	        		   running = false;
        			}
        			
        			String strErrorMessage = "Worker thread " + getName() + " did not finish within " + timeout + " milliseconds and was killed.";

        			if (lastReportedError != null) {
        			    strErrorMessage += "  The last recorded error was:";
        			} else {
        			    strErrorMessage += "  No errors recorded.  The worker may have hung while processing a job";
        			}
        			
        			throw new WorkerThreadException(strErrorMessage, this.lastReportedError);
        		}
			} finally {
	            doFinish(); 
	        }
		} else {
			logger.warn("Stop signalled for ["+ getName() +"] received but worker is not running");
		}
		
		notifyAll();
	}
	
	public synchronized int getWorkload() {
	    if (jobs != null) {
	        return jobs.size();
	    } else {
	        return 0;
	    }
	}
	
	/**
	 * Remove all jobs from worker queue thread
	 * @return the number of jobs removed
	 */
	public synchronized int purgeJobs() {
		// Returns the number of jobs cleared. jobsAssigned is not reduced.
		int workload = getWorkload();
		if (workload > 0) {
			jobs.clear();
		}
		return workload;
	}
	
	/**
	 * Initialize the worker
	 */
	public void init(Map<String, String> configuration)throws WorkerThreadException {
        // Stored before initWorker so getConfigParam already works inside initWorker.
        this.configuration = configuration;
        initWorker(configuration);
	}
	
	// Abstract methods
	protected abstract void processJob(Job job) throws WorkerThreadException;
	protected abstract void close();
	protected abstract void handleException(Throwable ex, Job job);
	protected abstract void reportException(Throwable ex, Job job);
	protected abstract void initWorker(Map<String, String> configuration) throws WorkerThreadException;
	public abstract void doFinish() throws WorkerThreadException;
	
	public synchronized boolean isRunning() {
		return running;
	}

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }
    
    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public long getRetrySleepTime() {
        return retrySleepTime;
    }

    public void setRetrySleepTime(long retrySleepTime) {
        this.retrySleepTime = retrySleepTime;
    }

    /**
     * Returns the manager that manages this worker
     * @return the manager
     */
    public ThreadManager getManager() {
        return manager;
    }

    /**
     * Sets the manager that manages this worker
     * @param manager the manager to set
     */
    public void setManager(ThreadManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the value for a given parameter
     * @param key the parameter name
     * @return the value, or null if the worker has no configuration
     */
    protected String getConfigParam(String key) {
        if (configuration != null) {
            return configuration.get(key);
        }
        return null;
    }

    /**
     * @return the jobsAssigned
     */
    public int getJobsAssigned() {
        return jobsAssigned;
    }

    /**
     * @param jobsAssigned the jobsAssigned to set
     */
    public void setJobsAssigned(int jobsAssigned) {
        this.jobsAssigned = jobsAssigned;
    }

    /**
     * @return the jobsCompleted
     */
    public int getJobsCompleted() {
        return jobsCompleted;
    }

    /**
     * @param jobsCompleted the jobsCompleted to set
     */
    public void setJobsCompleted(int jobsCompleted) {
        this.jobsCompleted = jobsCompleted;
    }

    /**
     * Is this thread taking on new work.
     * @return true if taking on work, false otherwise
     */
    public boolean isAcceptingNewJobs() {
        return acceptingNewJobs;
    }

    /**
     * Set whether the thread is accepting new work.
     * @param acceptingNewJobs the acceptingNewJobs to set, true if accepting, false otherwise
     */
    public void setAcceptingNewJobs(boolean acceptingNewJobs) {
        this.acceptingNewJobs = acceptingNewJobs;
    }

    /**
     * Return the queue of jobs
     * @return the job queue, or null if no job was ever queued
     */
    public LinkedList<Job> getJobs() {
        return jobs;
    }
	
    /**
     * @return the lastReportedError
     */
    public Throwable getLastReportedError() {
        return lastReportedError;
    }

    /**
     * @param lastReportedError the lastReportedError to set
     */
    public void setLastReportedError(Throwable lastReportedError) {
        this.lastReportedError = lastReportedError;
    }

    /**
     * @return the sleepBetweenJobs
     */
    public long getSleepBetweenJobs() {
        return sleepBetweenJobs;
    }

    /**
     * @param sleepBetweenJobs the sleepBetweenJobs to set
     */
    public void setSleepBetweenJobs(long sleepBetweenJobs) {
        this.sleepBetweenJobs = sleepBetweenJobs;
    }

    public Job getCurrentJob() {
	    return currentJob;
    }
    
    /**
     * Return the total number of jobs assigned to this worker.
     */
    @Override
    public int numberOfJobsInQueue() {
        return getJobsAssigned();
    }

    /**
     * Describes the worker's current job, or null if there is none.
     */
    @Override
    public Map<String, Object> describeCurrentJob() {
        Job currentJob = getCurrentJob();
        if (currentJob != null) {
            return currentJob.describeJob();
        }
        return null;
    }

    @Override
    public String describeJobQueue() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String describeLastJobProcessed() {
        throw new RuntimeException("Not implemented");
    }
    
    @Override
    public int numberOfJobsCompleted() {
        return getJobsCompleted();
    }
    
    @Override
    public String getThreadName() {
        return this.getName();
    }

    /**
     * If the thread is processing a job, then how long.  If not processing
     * a job or waiting for a job to be ready, then -1, else a value in milliseconds.
     * @return the processing time in milliseconds, or -1
     */
    public long getCurrentJobProcessingDuration() {
        // The start time is reset to -1 only after a successful job. Before the first job,
        // currentJob is null, so the result is -1.
        if (currentJob != null && timeCurrentJobCommenced > -1)  {
            return System.currentTimeMillis() - timeCurrentJobCommenced;
        } else  {
            return -1;
        }
    }

}
