/*
 * Lists the settings a poller is built from as bean getters and setters, which lets digester rules
 * fill an implementation from XML attributes. It extends Serializable, so implementations must
 * keep serializable state. isRunImmediately, isShutdownHook and getParam have no setters here, so
 * they are filled only through the implementing class.
 */
package com.fenmeto.poller.config;

import java.io.Serializable;

public interface IPollerConfig extends Serializable {

	public abstract String getName();

	public abstract void setName(String value);

	/**
	 * Fully qualified name of the poller class that PollerFactory instantiates.
	 */
	public abstract String getType();

	public abstract void setType(String value);

	public abstract int getMaxQueueLength();

	public abstract void setMaxQueueLength(int maxQueueLength);

	public abstract boolean isRetryOnError();

	public abstract void setRetryOnError(boolean retryOnError);

	public abstract boolean isRemoteControl();

	public abstract void setRemoteControl(boolean remoteControl);

	public abstract int getRmiPort();

	public abstract void setRmiPort(int rmiPort);

	public abstract String getRemoteControlClass();

	public abstract void setRemoteControlClass(String remoteControlClass);

	public abstract boolean isPreparePickupOnStart();

	public abstract void setPreparePickupOnStart(boolean preparePickupOnStart);

	public abstract long getCycleTimeout();

	/**
	 * loopTimeout sets the value returned by getCycleTimeout.
	 */
	public abstract void setCycleTimeout(long loopTimeout);

	public abstract boolean isAlwaysWait();

	public abstract void setAlwaysWait(boolean alwaysWait);

	/** Get the number of millis to sleep between polls. */
	public abstract long getPollSleep();

	/** Set the number of millis to sleep between polls. */
	public abstract void setPollSleep(long pollSleep);

	public abstract boolean isRunImmediately();

	public abstract String getParam(String key);

	public abstract boolean isShutdownHook();


}
