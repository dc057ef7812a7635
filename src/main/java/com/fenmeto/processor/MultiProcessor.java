package com.fenmeto.processor;

import com.fenmeto.event.EventProcessor;
import com.fenmeto.event.EventProcessorManager;
import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.processor.config.MultiProcessorManagerConfig;
import com.fenmeto.processor.interfaces.ICallback;
import com.fenmeto.thread.ThreadManager;
import com.fenmeto.thread.ThreadManagerException;
import com.fenmeto.thread.ThreadManagerFactory;
import com.fenmeto.thread.WorkerThreadException;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Routes jobs to named event processors through one shared thread manager. Each queued job carries
 * the processor it targets and a handler index, so any worker can serve any processor.
 */
public class MultiProcessor {

	private EventProcessorManager eventManager;
	
	private ThreadManager threadManager;
	
	/**
	 * Counts every job handed to addJob, whether queued, running or finished. It is never reset.
	 */
	private long jobsAssigned = 0L;
	
	static Logger logger = Logger.getLogger(MultiProcessor.class);
	
	/**
	 The ctor
	 */
	protected MultiProcessor() {
		super();
	}
	
	
	/**
	 Initialise this multi processor and all dependent processors and prepare for processing
	 */
	public synchronized void init(final MultiProcessorManagerConfig config) throws EventProcessorException {
		
		try {
			
			// The event manager is created and initialised before the thread manager starts, so
			// workers never receive jobs while the processors are unready.
			final MultiEventProcessorFactory pFactory = new MultiEventProcessorFactory();
			final ThreadManagerFactory tFactory = new ThreadManagerFactory();
			
			logger.info("Creating event manager for [" + this.getClass().getName() + "]");
			eventManager = pFactory.create(config.getEventProcessorManagerConfig());
			
			logger.info("Creating thread manager for [" + this.getClass().getName() + "]");
			threadManager = tFactory.create(config.getThreadManagerConfig());
			
			logger.info("Initialising event manager [" + eventManager.getName() + "]");
			eventManager.init();
			
			logger.info("Initialising thread manager [" + threadManager.getName() + "]");
			threadManager.resetWorkers();
			
			logger.info("Starting thread manager [" + threadManager.getName() + "]");
			threadManager.start();
			
		} catch (ThreadManagerException ex) {
			if (eventManager != null) {
				eventManager.destroy();
			}
			throw new EventProcessorException(ex);
		} catch (WorkerThreadException ex) {
			if (eventManager != null) {
				eventManager.destroy();
			}
			throw new EventProcessorException(ex);
		} 
		
	} // end function init
	
	
	/**
	 Destroy the multi processor with a timeout to clean up before finishing
	 
	 @param timeout Timeout before returning - milliseconds
	 */
	public synchronized void destroy(long timeout) {
		
		// Workers are stopped before the processors are destroyed, so a running job does not reach
		// a destroyed processor. Stopping waits up to the given timeout in milliseconds.
		logger.info("Destroy called with timeout of [" + timeout + " msecs]");
		
		threadManager.stop(timeout);
		
		Collection<EventProcessor> processors = eventManager.getEventProcessorCollection();
		for (EventProcessor processor : processors) {
			processor.destroy();
		}
		
	} // end function destroy
	
	
	/**
	 Add a job to the queue of the specified processor, to be handled by the handler at the given index.
	 
	 @param key The processor ID
	 @param job The job
	 @param index Handler index
	 */
	public void addJob(final String key, final ProcessorJob job, int index) throws EventProcessorException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Multiprocessor adding job [" + job.getId() + "] to processor [" + key + "] at index [" + index + "]");
		}
		
		MultiProcessorJob mJob = new MultiProcessorJob();
		mJob.setJobObject(job);
		mJob.setId(job.getId());
		mJob.setHandlerIndex(index);
		// The processor is looked up by key when the job is queued, not when it runs.
		mJob.setProcessor(getProcessor(key));
		
		try {
			// The counter is raised before the thread manager accepts the job, so a job it rejects
			// is still counted.
			jobsAssigned++;
			threadManager.addJob(mJob);
		} catch (ThreadManagerException ex) {
			throw new EventProcessorException(ex);
		}
		
	} // end function addJob
	
	
	/**
     Add a job to the queue using the primary processor and the first handler index value
     
     @param job The job
     
     @deprecated
     */
	@Deprecated
    public void addJob(final ProcessorJob job) throws EventProcessorException {
		
		// The primary processor's ID is looked up on each call, with handler index 0.
		String key = eventManager.getPrimaryProcessor().getId();
        addJob(key, job, 0);
		
    } // end function addJob
	
	
	/**
     Add a job to the queue using the primary processor and the first handler index value
     
     @param job The job
     */
    public void addJobPrimary(final ProcessorJob job) throws EventProcessorException {
    
    	addJobPrimary(job, 0);
    
    } // end function addJobPrimary
    
    
    /**
     Add a job to the queue using the primary processor and the handler index value specified
    
     @param job The job
     @param index Handler index
     */
    public void addJobPrimary(final ProcessorJob job, int index) throws EventProcessorException {
    	
		String key = eventManager.getPrimaryProcessor().getId();
        addJob(key, job, index);
    
    } // end function addJobPrimary
    
    
    /**
     Return the primary processor that this multiprocessor has been configured with
     
     @return The primary processor
     */
    public Processor getPrimaryProcessor() {
    	
    	// Every event processor must be a Processor, otherwise this cast throws
    	// ClassCastException. The same holds for every cast below.
    	return (Processor)eventManager.getPrimaryProcessor();
    	
    } // end function getPrimaryProcessor
    
	
	/**
	 Get the number of jobs in the queue to be processed.  This includes jobs currently
	 being processed.
	 
	 @return The queue size
	 */
	public int getQueueSize() {
		
		// The workload includes jobs that are currently running, not just the waiting ones.
		return (threadManager.getWorkload());
		
	} // end function getQueueSize
	
	
	/**
	 Recover the failed jobs of the specified processor
	 
	 @param key The processor ID
	 */
	public void recoverFailedJobs(String key) {
		
		getProcessor(key).recoverFailedJobs();
		
	} // end function recoverFailedJobs
	
	
	/**
	 Recover all failed jobs across all event processors
	 */
	public int recoverFailedJobs() {
		
		// Sums the counts returned by each processor. It is 0 when there are no processors.
		int num = 0;
		
		Collection<EventProcessor> processors = eventManager.getEventProcessorCollection();
		for (EventProcessor proc : processors) {
			num += ((Processor)proc).recoverFailedJobs();
		}
		
		return (num);
		
	} // end function recoverFailedJobs
	
	
	/**
     Recover the jobs that the event processors were processing when they ended unexpectedly.
     
     @return The number of jobs recovered
     */
    public int recoverInProcessJobs() {
    	
    	int num = 0;
    	
    	Collection<EventProcessor> processors = eventManager.getEventProcessorCollection();
    	for (EventProcessor proc : processors) {
    		num += ((Processor)proc).recoverInProcessJobs();
    	}
    	
    	return (num);
    	
    } // end function recoverInProcessJobs
	
	
	/**
	 Get the last process time in msecs for a job
	 
	 @param key The processor ID
	 
	 @return The number of msecs
	 */
	public long getLastProcessTime(String key) {
		
		return (getProcessor(key).getLastProcessTime());
		
	} // end function getLastProcessTime
	
	
	/**
	 Get the number of jobs processed
	 
	 @param key The processor ID
	 
	 @return The number of jobs processed
	 */
	public long getNumProcessed(String key) {
		
		return (getProcessor(key).getNumProcessed());
		
	} // end function getNumProcessed
	
	
	/**
	 Get the total process time in msecs
	 
	 @param key The processor ID
	 
	 @return The number of msecs
	 */
	public long getTotalProcessTime(String key) {
		
		return (getProcessor(key).getTotalProcessTime());
		
	} // end function getTotalProcessTime
	
	
	/**
    Set the callback handler of the primary processor
    
    @param callback The callback
    
    @deprecated
    */
	@Deprecated
    public void setCallbackHandler(ICallback callback) {
        
        ((Processor)eventManager.getPrimaryProcessor()).setCallbackHandler(callback);
       
    } // end function setCallbackHandler
	
    
    /**
    Set the callback handler of the primary processor
    
    @param callback The callback
    */
    public void setPrimaryCallbackHandler(ICallback callback) {
    
    	((Processor)eventManager.getPrimaryProcessor()).setCallbackHandler(callback);
    
    } // end function setPrimaryCallbackHandler
    
    
    /**
     Set the callback handler of the specified processor
     
     @param key The processor ID
     @param callback The callback
     */
    public void setCallbackHandler(String key, ICallback callback) {
     
     	getProcessor(key).setCallbackHandler(callback);
     
    } // end function setCallbackHandler
	
    
	/**
	 Get the specified  processor
	 */
	private Processor getProcessor(String key) {
		
		// All lookups by processor ID go through here.
		return ((Processor)eventManager.getEventProcessor(key));
		
	} // end function getProcessor
	
	
	/**
	 Get the total number of jobs assigned to this multi processor.  This includes jobs currently in the queue as well 
	 as jobs already processed
	 
	 @return The number of jobs
	 */
	public long getJobsAssigned() {
		
		return (jobsAssigned);
		
	} // end function getJobsAssigned
	
	
	/**
     Get the event processor manager
     */
	public EventProcessorManager getEventManager() {
		
		return (eventManager);
		
	} // end function getEventManager
	
	
	/**
    Get the thread manager
    */
	public ThreadManager getThreadManager() {
		
		return (threadManager);
		
	} // end function getThreadManager
	
	
} // end class MultiProcessor
