/*
 * Signals a failed job move, as declared by IPoller.markInProcess and markForPickup; code catching
 * JobCreateException or PollerException also catches it.
 */
package com.fenmeto.poller.error;

public class JobMoveException extends JobCreateException {

	/** Keep this in sync with the serializable version */
	private static final long serialVersionUID = 2623311348470647939L;

	public JobMoveException() {
		super();
	}

	public JobMoveException(String message) {
		super(message);
	}

	public JobMoveException(Throwable cause) {
		super(cause);
	}

	public JobMoveException(String message, Throwable cause) {
		super(message, cause);
	}
}
