/*
 * Checked exception for the socket server code, built with a message, a wrapped cause, both, or
 * neither.
 */
package com.fenmeto.net.server;

public class SocketServerException extends Exception {

	private static final long serialVersionUID = 8754459716792933093L;

	public SocketServerException() {
		super();
	}

	public SocketServerException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level failure, such as an IOException from socket setup, so callers handle a
	 * single checked type.
	 */
	public SocketServerException(Throwable cause) {
		super(cause);
	}

	public SocketServerException(String message, Throwable cause) {
		super(message, cause);
	}

}
