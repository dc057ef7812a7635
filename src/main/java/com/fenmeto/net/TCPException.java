/*
 * General checked exception for TCP client failures, such as failed connects and remote errors.
 */
package com.fenmeto.net;

public class TCPException extends Exception {
	private static final long serialVersionUID = -4662112891759038607L;

	public TCPException() {}

	public TCPException(String s) { super(s); }

	public TCPException(Throwable cause) { super(cause); }

	public TCPException(String message, Throwable nested) { super(message, nested); }
}
