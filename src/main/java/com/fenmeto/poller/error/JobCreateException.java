/*
 * Signals a failure to create a poller job; it extends PollerException, and each constructor
 * passes its message and cause straight to the superclass.
 */
package com.fenmeto.poller.error;

public class JobCreateException extends PollerException {
	/** Keep this in sync with the serializable version */

	private static final long serialVersionUID = -6728828303464135403L;

	public JobCreateException() {
		super();
	}

	public JobCreateException(String message) {
		super(message);
	}

	public JobCreateException(Throwable cause) {
		super(cause);
	}

	public JobCreateException(String message, Throwable cause) {
		super(message, cause);
	}
}
