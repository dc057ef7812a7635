package com.fenmeto.poller.file;

import com.fenmeto.poller.config.PollerConfig;

/**
 * This class is the configuration data for a {@link FilePoller} it is initialized via
 * the {@link FilePollerDigester}
 * 
 *
 */
public class FilePollerConfig extends PollerConfig {

	/**
	 * Keep this value fixed so serialized configurations stay compatible.
	 */
	private static final long serialVersionUID = -7517521502768485198L;

	/**
	 * The extension indicating that a file is to be picked up. NOTE: Do 
	 * not include the "."
	 */
	private String pickupExtension = "PICKUP";

	/**
	 * The path to poll.
	 */
	private String pollPath;

	/**
	 * The extension indicating that a file is being processed and should not be picked up. NOTE: 
	 * Do not include the "."
	 */
	private String processExtention = "PROCESS";

	/**
	 * Fully qualified {@link String} of a class that implements the 
	 * {@link IPathTranslator} interface.
	 */
	private String pathTranslatorClass = null;

	/**
	 * Returns the pickup file extension.
	 * 
	 * @return {@link String} extension
	 */
	public String getPickupExtension() {
		return pickupExtension;
	}

	/**
	 * Sets the pickup file extension
	 * 
	 * @param pickupExtension {@link String} extension
	 */
	public void setPickupExtension(String pickupExtension) {
		// This should differ from the process extension. If the two are equal, one file matches
		// both filters and is listed as a pickup job and as a process job.
		this.pickupExtension = pickupExtension;
	}

	/**
	 * Returns the polled path.
	 * 
	 * @return {@link String} polled path
	 */
	public String getPollPath() {
		return pollPath;
	}

	/**
	 * Sets the poll path.
	 * 
	 * @param pollPath {@link String} poll path
	 */
	public void setPollPath(String pollPath) {
		// This is used as-is when no translator class is set. Otherwise it is passed to the
		// translator.
		this.pollPath = pollPath;
	}

	/**
	 * Returns the file process extension.
	 * 
	 * @return {@link String} extension
	 */
	public String getProcessExtention() {
		return processExtention;
	}

	/**
	 * Sets the file process extension.
	 * 
	 * @param processExtention {@link String} extension
	 */
	public void setProcessExtention(String processExtention) {
		this.processExtention = processExtention;
	}

	/**
	 * Returns teh class name of the {@link IPathTranslator}.
	 * 
	 * @return {@link String} class name
	 */
	public String getPathTranslatorClass() {
		return pathTranslatorClass;
	}

	/**
	 * Sets the class name of the {@link IPathTranslator} 
	 * to use when creating the {@link FilePoller}.
	 * 
	 * @param pathTranslatorClass {@link String} class name
	 */
	public void setPathTranslatorClass(String pathTranslatorClass) {
		// Null or blank means no translator. A named class must implement IPathTranslator and have
		// a public no-argument constructor.
		this.pathTranslatorClass = pathTranslatorClass;
	}

}
