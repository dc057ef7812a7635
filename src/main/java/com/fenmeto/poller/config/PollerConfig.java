/*
 * Stores one poller's settings as a mutable bean with defaults; digester rules call its setters
 * for each poller attribute and setParam for each param element, and PollerFactory reads type to
 * pick the class to build.
 */
package com.fenmeto.poller.config;

import com.fenmeto.poller.remote.RemoteController;

import java.util.Properties;

public class PollerConfig implements IPollerConfig {

	/** Keep this in sync */
	private static final long serialVersionUID = -8628554091762905314L;
	private String name;
	/**
	 * Has no default; PollerFactory passes it to Class.forName, so it must be set before create.
	 */
	private String type;
	/** Number of millis to sleep between polls */
	private long pollSleep = 1500;
	private int maxQueueLength = 100;
	private boolean retryOnError = true;
	private boolean preparePickupOnStart = true;
	private boolean alwaysWait = false;
	private boolean runImmediately = false;
	/**
	 * 1099 is the standard RMI registry port.
	 */
	private int rmiPort = 1099;
	private long cycleTimeout = 0;
	private boolean remoteControl = false;
	private boolean shutdownHook = false;
	/**
	 * Kept as a class name string so a config can name another controller class; defaults to
	 * RemoteController.
	 */
	private String remoteControlClass = RemoteController.class.getName();
	/**
	 * Backs setParam and getParam; Properties is serializable, which keeps this class
	 * serializable.
	 */
	private Properties properties = new Properties();

	public PollerConfig() {
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public int getMaxQueueLength() {
		return maxQueueLength;
	}

	public void setMaxQueueLength(int maxQueueLength) {
		this.maxQueueLength = maxQueueLength;
	}

	public boolean isRetryOnError() {
		return retryOnError;
	}

	public void setRetryOnError(boolean retryOnError) {
		this.retryOnError = retryOnError;
	}

	public boolean isRemoteControl() {
		return remoteControl;
	}

	public void setRemoteControl(boolean remoteControl) {
		this.remoteControl = remoteControl;
	}

	public int getRmiPort() {
		return rmiPort;
	}

	public void setRmiPort(int rmiPort) {
		this.rmiPort = rmiPort;
	}

	public String getRemoteControlClass() {
		return remoteControlClass;
	}

	public void setRemoteControlClass(String remoteControlClass) {
		this.remoteControlClass = remoteControlClass;
	}

	public boolean isPreparePickupOnStart() {
		return preparePickupOnStart;
	}

	public void setPreparePickupOnStart(boolean preparePickupOnStart) {
		this.preparePickupOnStart = preparePickupOnStart;
	}

	public long getCycleTimeout() {
		return cycleTimeout;
	}

	public void setCycleTimeout(long loopTimeout) {
		this.cycleTimeout = loopTimeout;
	}

	public long getPollSleep() {
		return pollSleep;
	}

	public void setPollSleep(long pollSleep) {
		this.pollSleep = pollSleep;
	}

	public boolean isAlwaysWait() {
		return alwaysWait;
	}

	public void setAlwaysWait(boolean alwaysWait) {
		this.alwaysWait = alwaysWait;
	}

	/**
	 * A repeated key replaces the earlier value; a null key or value makes Properties throw
	 * NullPointerException.
	 */
	public void setParam(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * Returns null for a key never set.
	 */
	public String getParam(String key) {
		return properties.getProperty(key);
	}

	public boolean isShutdownHook() {
		return shutdownHook;
	}

	/**
	 * Setters for shutdownHook and runImmediately exist only here, not in IPollerConfig, so
	 * callers holding the interface can only read them.
	 */
	public void setShutdownHook(boolean shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	public boolean isRunImmediately() {
		return runImmediately;
	}

	/**
	 * The parameter named waitOnStart sets runImmediately.
	 */
	public void setRunImmediately(boolean waitOnStart) {
		this.runImmediately = waitOnStart;
	}

}
