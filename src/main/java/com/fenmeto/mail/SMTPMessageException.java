package com.fenmeto.mail;

import javax.mail.MessagingException;
import javax.mail.event.TransportEvent;

/**
 * General Exception class for SMTP errors, is the root class
 * that should be caught if the programmer is not concerned
 * about specific error conditions that may occur while
 * attempting to send the message.
 */

public class SMTPMessageException extends MessagingException {

	private static final long serialVersionUID = -2519155136300354505L;
	private TransportEvent transportEvent;

	public SMTPMessageException() {
		super();
	}

	public SMTPMessageException(String message) {
		super(message);
	}

	public SMTPMessageException(String message, Exception ex) {
		super(message, ex);
	}

	public SMTPMessageException(Exception ex) {
		super(ex.getMessage(), ex);
	}

	public TransportEvent getTransportEvent() {
		return transportEvent;
	}

	protected void setTransportEvent(TransportEvent event) {
		this.transportEvent = event;
	}
}
