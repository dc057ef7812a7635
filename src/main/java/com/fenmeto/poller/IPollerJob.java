package com.fenmeto.poller;

import java.util.Map;

/**
 * Represent a job to be picked up and processed 
 */
public interface IPollerJob {

	/**
	 * Get the unique id of this job
	 */
	public String getId();
	
	/**
	 * Describe the characteristics of this job
	 */
	public Map<String, Object> describeJob();

}
