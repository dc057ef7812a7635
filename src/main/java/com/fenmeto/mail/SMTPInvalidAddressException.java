package com.fenmeto.mail;

/**
 * Thrown in situations where an address was found to be 
 * invalid, and the underlying SMTP server has returned
 * an exception.
 */

public class SMTPInvalidAddressException extends SMTPMessageException {

	private static final long serialVersionUID = 6636158313907468345L;

	public SMTPInvalidAddressException() {
		super();
	}

	public SMTPInvalidAddressException(String message) {
		super(message);
	}

	public SMTPInvalidAddressException(String message, Exception ex) {
		super(message, ex);
	}

	public SMTPInvalidAddressException(Exception ex) {
		super(ex);
	}
}
