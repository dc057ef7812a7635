package com.fenmeto.processor;

import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.thread.Job;
import com.fenmeto.thread.WorkerThread;
import com.fenmeto.thread.WorkerThreadException;

import java.util.Map;

/**
 A worker thread for the multi processor.  This processes jobs of type MultiProcessorJob.
 */
public class MultiProcessorWorker extends WorkerThread {

	/**
	 * This is replaced by the processor of each job that is processed. The exception handlers
	 * below report to whichever processor ran most recently. It stays null until the first job
	 * arrives or setProcessor is called.
	 */
	private Processor processor;
	
	/**
	 The ctor
	 */
	public MultiProcessorWorker() {
		
	}
	
	
	/**
	 The ctor
	 
	 @param name The worker name
	 */
	public MultiProcessorWorker(final String name) {
		super(name);
	}
	
	
	/**
     Process a job
     */
    @Override
    protected void processJob(final Job job) throws WorkerThreadException {
    	
    	MultiProcessorJob mJob = (MultiProcessorJob)job;
    	// This is assigned before the job object is unwrapped, so that an invalid-job report goes
    	// to this job's processor.
    	processor = mJob.getProcessor();
    	
    	ProcessorJob pJob = getProcessorJob(mJob);
    	// getProcessorJob has reported an invalid job, which is not processed
    	if (pJob == null) {
    		return;
    	}
        
        try {
        	processor.processEvent(pJob, mJob.getHandlerIndex());
		} catch (EventProcessorException ex) {
			throw new WorkerThreadException(ex);
		}
    	
    } // end function processJob
    
	
	/**
    Handle a critical exception by passing it to the processor
    */
    @Override
    protected void handleException(final Throwable ex, final Job job) {
        
    	if (job != null) {
    		processor.handleCriticalException(ex, getProcessorJob(job));
    	} else {
    		// The cast selects the ProcessorJob overload for a null job.
    		processor.handleCriticalException(ex, (ProcessorJob)null);
    	}
    	
    } // end function handleException
    
    
	/**
     Report an exception by passing it to the processor
     */
     @Override
     protected void reportException(final Throwable ex, final Job job) {
         
    	 if (job != null) {
    		 processor.handleException(ex, getProcessorJob(job));
    	 } else {
    		 processor.handleException(ex, (ProcessorJob)null);
    	 }
     	
     } // end function reportException
     
     
     /**
      Close the job
      */
     @Override
     protected void close() {
     	
    	 // currentJob comes from WorkerThread and is null when no job is held.
    	 MultiProcessorJob mJob = (MultiProcessorJob)currentJob;
     	 
     	 if (mJob != null) {
	     	 ProcessorJob pJob = getProcessorJob(mJob);
	     	 try {
	     		// getProcessorJob has reported an invalid job, which has nothing to close
	     		if (pJob != null)
	     			pJob.close();
			} catch (EventProcessorException ex) {
				// A failure while closing the job is treated as critical.
				handleException(ex, currentJob);
			}
     	 }
     	 
      } // end function close
     
     
	/**
	 Initialise
	 
	 @throws WorkerThreadException
	 */
	@Override
	synchronized public void initWorker(final Map<String, String> configuration) throws WorkerThreadException {
		
	} // end function initWorker
	
	
	/**
	 Finish
	 
	 @throws WorkerThreadException
	 */
	@Override
	synchronized public void doFinish() throws WorkerThreadException {
		
	} // end function doFinish
	
	
	protected void setProcessor(Processor processor) {
		this.processor = processor;
	}
	
	
	/**
	 Get the processor job from the multiprocessor job
	 */
	private ProcessorJob getProcessorJob(MultiProcessorJob job) {
		
		// Returns null after reporting when the wrapped object is null or is not a ProcessorJob.
		ProcessorJob pJob = null;
		
		if (job.getJobObject() != null) {
			if (job.getJobObject() instanceof ProcessorJob) {
				pJob = (ProcessorJob)job.getJobObject();
			} else {
				// A null job is passed so that reportException does not call back into
				// getProcessorJob and recurse.
				reportException(new WorkerThreadException("Invalid job.  Expected [" + ProcessorJob.class.getName()
	        			+
	        			"] but found [" 
	        			+
	        			job.getJobObject().getClass().getName()
	        			+
	        			"]"
	        			), null);
			}
		} else {
			reportException(new WorkerThreadException("Invalid job.  Expected [" + ProcessorJob.class.getName()
        			+
        			"] but found null"
        			), null);
		}
     	
     	return (pJob);
     	
   } // end function getProcessorJob
	
	
	/**
	 Get the processor job from a generic job, which must be a multiprocessor job
	 */
	private ProcessorJob getProcessorJob(Job job) {
		
		ProcessorJob pJob = null;
		
		// Any other job type is reported and null is returned.
		if (job instanceof MultiProcessorJob) {
			return (getProcessorJob((MultiProcessorJob)job));
		} 
		
    	reportException(new WorkerThreadException("Invalid job.  Expected [" + MultiProcessorJob.class.getName()
    			+
    			"] but found [" 
    			+
    			job.getClass().getName()
    			+
    			"]"
    			), null);
     	
     	return (pJob);
     	
     } // end function getProcessorJob
	
}  // end class MultiProcessorWorker
