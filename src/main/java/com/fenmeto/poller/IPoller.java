/*
 * Declares what a poller must offer: setters and getters that mirror IPollerConfig, lifecycle
 * calls (configure, init, start, stop, destroy) and the hooks a polling cycle uses, such as
 * prepareForPoll, process, waitForProcessCompletion and handleTimeout. PollerFactory creates an
 * implementation by class name and calls only configure, so init and start are left to the caller.
 * markInProcess and markForPickup take a job with its source and job factory, return a job and
 * report failure as JobMoveException.
 */
package com.fenmeto.poller;

import com.fenmeto.poller.config.IPollerConfig;
import com.fenmeto.poller.error.JobMoveException;
import com.fenmeto.poller.error.PollerException;
import com.fenmeto.poller.remote.IPollerController;

public interface IPoller {

	// ############## Polling methods ###############

	@Deprecated
	public int getMaxQueueLength();

	/**
	 * Mirrors the deprecated maxQueueLength setting, which PollerConfig defaults to 100.
	 */
	@Deprecated
	public void setMaxQueueLength(int maxQueueLength);

	public String getName();

	public void setName(String name);

	/** Get the number of millis to sleep between polls. */
	public long getPollSleep();

	/** Set the number of millis to sleep between polls. */
	public void setPollSleep(long pollSleep);

	public long getStartTime();

	public void start() throws PollerException;

	public void stop(long timeout);

	public IPollerJob markInProcess(IPollerJob job, IPollerSource source, IPollerJobFactory factory) throws JobMoveException;

	public IPollerJob markForPickup(IPollerJob job, IPollerSource source, IPollerJobFactory factory) throws JobMoveException;

	public boolean isRetryOnError();

	public void setRetryOnError(boolean retryOnError);

	public boolean isRemoteControl();

	public void setRemoteControl(boolean remoteControl);

	/**
	 * PollerConfig defaults this port to 1099 and remoteControl to false.
	 */
	public int getRmiPort();

	public void setRmiPort(int rmiPort);

	public IPollerController getRemoteController();

	public void setRemoteController(IPollerController remoteController);

	public boolean isPreparePickupOnStart();

	public boolean isRunning();

	public void setPreparePickupOnStart(boolean preparePickupOnStart);

	public long getCycleTimeout();

	/**
	 * The parameter is named loopTimeout but sets the value getCycleTimeout returns; PollerConfig
	 * defaults it to 0.
	 */
	public void setCycleTimeout(long loopTimeout);

	/**
	 * Let the implementing class handle the job
	 */
	public void process(IPollerJob job) throws PollerException;

	public long waitForProcessCompletion(long timeoutMs) throws PollerException;

	public void handleTimeout() throws PollerException;

	public void prepareForPoll() throws PollerException;

	public void handleException(Exception e, IPollerJob job);

	public void handleException(Exception e);

	public void onStart() throws PollerException;

	// ############## Lifecycle methods ###############

	public void init() throws PollerException;

	public void configure(IPollerConfig config) throws PollerException;

	public void destroy();

	public IPollerConfig getConfig();

	public IPollerJobFactory getJobFactory() throws PollerException;

	public boolean isInitialized();

	public IPollerSource getSource();
}
