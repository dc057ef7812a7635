/*
 * Checked exception that TCPMultiClient.send throws when reading the local input it sends fails.
 */
package com.fenmeto.net;

public class TCPInputException extends Exception {

	private static final long serialVersionUID = 1L;

	public TCPInputException(Throwable cause) {
		super(cause);
	}

	public TCPInputException(String message, Throwable cause) {
		super(message, cause);
	}
}
