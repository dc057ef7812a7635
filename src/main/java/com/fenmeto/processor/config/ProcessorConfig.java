/*
 * Extends the event-processor config with directory names for recovering, abandoned, in-process
 * and log job files. It also holds the settings for purging abandoned jobs, optional purger,
 * callback handler and path translator class names, and a recovery attempt limit. The constructor
 * sets the defaults, which the setters can replace.
 */
package com.fenmeto.processor.config;

import com.fenmeto.event.config.EventProcessorConfig;

public class ProcessorConfig extends EventProcessorConfig {
	private static final long serialVersionUID = 155056208451736235L;

	/**
	 * The four path defaults are bare relative names, such as recover, with no separator or base
	 * directory.
	 */
	private String recoveryPath;

	private String abandonPath;

	private String processPath;

	private String logPath;

	private boolean purgeAbandonedJobs;

	/**
	 * Defaults to 3600000 ms, which is 60 × 60 × 1000, one hour.
	 */
	private long purgeIntervalMilliseconds;

	/**
	 * Kept as the raw string and null by default; no date format is parsed or checked in this
	 * class.
	 */
	private String purgeStartAtDate;

	private boolean purgeRunOnStart;

	/**
	 * Defaults to 30 days.
	 */
	private int purgeJobLifespanDays;

	private String purgerClass;

	private String callbackHandlerClass;

	private String pathTranslatorClass;

	/**
	 * Defaults to 5; no lower bound is enforced, so zero or negative values are stored as given.
	 */
	private int maxRecoveryAttempts;

	public ProcessorConfig() {
		this.recoveryPath = "recover";
		this.abandonPath = "abandon";
		this.processPath = "process";
		this.logPath = "log";

		// Purging is off by default and does not run at start. The purger, path translator and
		// callback handler class names all default to null.
		this.purgeAbandonedJobs = false;
		this.purgeIntervalMilliseconds = 3600000L;
		this.purgeStartAtDate = null;
		this.purgeRunOnStart = false;
		this.purgeJobLifespanDays = 30;
		this.purgerClass = null;
		this.maxRecoveryAttempts = 5;
		this.pathTranslatorClass = null;
		this.callbackHandlerClass = null;
	}

	public String getAbandonPath() {
		return this.abandonPath;
	}

	public void setAbandonPath(String abandonPath) {
		this.abandonPath = abandonPath;
	}

	public int getMaxRecoveryAttempts() {
		return this.maxRecoveryAttempts;
	}

	public void setMaxRecoveryAttempts(int maxRecoveryAttempts) {
		this.maxRecoveryAttempts = maxRecoveryAttempts;
	}

	public String getRecoveryPath() {
		return this.recoveryPath;
	}

	public void setRecoveryPath(String recoveryPath) {
		this.recoveryPath = recoveryPath;
	}

	public String getCallbackHandlerClass() {
		return this.callbackHandlerClass;
	}

	public void setCallbackHandlerClass(String callbackHandlerClass) {
		this.callbackHandlerClass = callbackHandlerClass;
	}

	public String getPathTranslatorClass() {
		return this.pathTranslatorClass;
	}

	public void setPathTranslatorClass(String pathTranslatorClass) {
		this.pathTranslatorClass = pathTranslatorClass;
	}

	public String getProcessPath() {
		return this.processPath;
	}

	public void setProcessPath(String processPath) {
		this.processPath = processPath;
	}

	public String getLogPath() {
		return this.logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public boolean isPurgeAbandonedJobs() {
		return this.purgeAbandonedJobs;
	}

	public void setPurgeAbandonedJobs(boolean purgeAbandonedJobs) {
		this.purgeAbandonedJobs = purgeAbandonedJobs;
	}

	public long getPurgeIntervalMilliseconds() {
		return this.purgeIntervalMilliseconds;
	}

	public void setPurgeIntervalMilliseconds(long purgeIntervalMilliseconds) {
		this.purgeIntervalMilliseconds = purgeIntervalMilliseconds;
	}

	public String getPurgerClass() {
		return this.purgerClass;
	}

	public void setPurgerClass(String purgerClass) {
		this.purgerClass = purgerClass;
	}

	public boolean isPurgeRunOnStart() {
		return this.purgeRunOnStart;
	}

	public void setPurgeRunOnStart(boolean purgeRunOnStart) {
		this.purgeRunOnStart = purgeRunOnStart;
	}

	public String getPurgeStartAtDate() {
		return this.purgeStartAtDate;
	}

	public void setPurgeStartAtDate(String purgeStartAtDate) {
		this.purgeStartAtDate = purgeStartAtDate;
	}

	public int getPurgeJobLifespanDays() {
		return this.purgeJobLifespanDays;
	}

	public void setPurgeJobLifespanDays(int purgeJobLifespanDays) {
		this.purgeJobLifespanDays = purgeJobLifespanDays;
	}
}
