/*
 * Abstract base for units of work queued on a WorkerThread, holding the state the worker records
 * while running it. The worker casts each queued job to this type, sets the start time before
 * processing, and sets the end time and finished flag on completion. A failed attempt that is
 * retried increments numRetries before the job is requeued. describeJob turns this timing and
 * retry state into a map.
 */
package com.fenmeto.thread;

import com.fenmeto.event.EventHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class WorkerJob implements Job {
    private static final long serialVersionUID = 1L;
    protected Date startTime;
    protected Date endTime;
    protected boolean finished;
    /**
     * Counts retry attempts; WorkerThread compares it against its own maxRetries before requeueing
     * the job.
     */
    protected int numRetries = 0;
    protected String id;
    /**
     * Both handler lists stay null until the first registration, so any reader must allow for
     * null.
     */
    protected List<String> eventHandlers = null;
    protected List<String> completedHandlers = null;
    protected Object jobObject;

    public WorkerJob() {
	    
    }
    
    @Override
    public Date getEndTime() {
	    return endTime;
    }
    
    @Override
    public Date getStartTime() {
	    return startTime;
    }
    @Override
    public void setEndTime(Date endTime) {
	    this.endTime = endTime;
    }
    @Override
    public void setStartTime(Date startTime) {
	    this.startTime = startTime;
    }
    @Override
    public int getNumRetries() {
	    return numRetries;
    }
    @Override
    public void setNumRetries(int numRetries) {
	    this.numRetries = numRetries;
    }
    @Override
    public boolean isFinished() {
	    return finished;
    }
    @Override
    public void setFinished(boolean finished) {
	    this.finished = finished;
    }
    @Override
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    
    /**
     * Register event handler that registers what event handlers initiated this job.
     * @see Job#registerActiveHandler(EventHandler)
     */
    @Override
    public synchronized void registerActiveHandler(EventHandler eh) {
        if (eventHandlers == null) {
            this.eventHandlers = new LinkedList<String>();
        }
        // Only the handler's name is stored, and registering the same handler twice adds its name
        // twice.
        this.eventHandlers.add(eh.getName());
    }
    
    /* (non-Javadoc)
     * @see Job#registerCompletedHandler(EventHandler)
     */
    @Override
    public synchronized void registerCompletedHandler(EventHandler eh) {
        if (completedHandlers == null) {
            this.completedHandlers = new LinkedList<String>();
        }
        this.completedHandlers.add(eh.getName());
    }

    public Object getJobObject() {
        return jobObject;
    }

    public void setJobObject(Object jobObject) {
        this.jobObject = jobObject;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the handler lists and the job
        // object.
        return super.clone();
    }
    
    @Override
    public Map<String, Object> describeJob() {
        HashMap<String, Object> jobDescription = new HashMap<String, Object>();
        if (getStartTime() != null) { 
            // A set time is stored as epoch milliseconds in a Long, while an unset time becomes
            // Integer -1, so readers see two boxed types under the same key.
            jobDescription.put("startTime", getStartTime().getTime());
        } else {
            jobDescription.put("startTime", Integer.valueOf(-1));
        }
        if (getEndTime() != null) { 
            jobDescription.put("endTime", getEndTime().getTime());
        } else {
            jobDescription.put("endTime", Integer.valueOf(-1));
        }
        jobDescription.put("finished", isFinished());
        jobDescription.put("retries", getNumRetries());
        return jobDescription;
    }

}
