/*
 * Checked exception for worker failures, such as a worker thread that does not stop within its
 * timeout in WorkerThread.finish.
 */
package com.fenmeto.thread;

public class WorkerThreadException extends Exception {

	private static final long serialVersionUID = 1117228431606464764L;

	public WorkerThreadException() {
		super();
	}

	public WorkerThreadException(String message) {
		super(message);
	}

	public WorkerThreadException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkerThreadException(Throwable cause) {
		super(cause);
	}
	
}
