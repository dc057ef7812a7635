package com.fenmeto.thread;

import com.fenmeto.event.Event;

import java.util.Date;

/**
 * A job is one event that is handled by the thread manager.
 */
public interface Job extends Event, Cloneable, IManagedJob {

	/**
	 * @return end time
	 */
	Date getEndTime();

	/**
	 * @return start time
	 */
	Date getStartTime();
	
	/**
	 * @param endTime
	 */
	void setEndTime(final Date endTime);
	
	/**
	 * @param startTime
	 */
	void setStartTime(final Date startTime);
	
    /**
     * @return number of times this job was retried
     */
    int getNumRetries();
    
    /**
     * Set number of times retried 
     * @param numRetries
     */
    void setNumRetries(final int numRetries);

    /**
     * Set this job finished...
     * @param finished
     */
	void setFinished(boolean finished);
	
    /**
     * @return Return this jobs finished status
     */
	boolean isFinished();
}
