package com.fenmeto.poller;

import com.fenmeto.poller.error.PollerException;

import java.util.List;

/**
 * Lists pickup and process jobs for a poller. init takes the same source and poller pair as both
 * listing methods.
 */
public interface IPollerJobFactory {
	
	/**
	 * Get pick up jobs generated from poller source
	 */
	public List<IPollerJob> getPickupJobs(IPollerSource source, IPoller poller) throws PollerException;

	/**
	 * Get jobs to be processed
	 */
	public List<IPollerJob> getProcessJobs(IPollerSource source, IPoller poller) throws PollerException;

	/**
	 * Initialize the job factory using the source/poller instances
	 */
	public void init(IPollerSource source, IPoller poller) throws PollerException;
}
