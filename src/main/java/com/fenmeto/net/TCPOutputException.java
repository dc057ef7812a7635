/*
 * Checked exception that only wraps a cause, with or without its own message.
 */
package com.fenmeto.net;

public class TCPOutputException extends Exception {

	private static final long serialVersionUID = 1L;

	public TCPOutputException(Throwable cause) {
		super(cause);
	}

	public TCPOutputException(String message, Throwable cause) {
		super(message, cause);
	}

}
