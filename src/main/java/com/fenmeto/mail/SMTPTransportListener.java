package com.fenmeto.mail;

import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Listens to the transport interface of a message, and determines whether 
 * or not a message has been delivered.
 */

public class SMTPTransportListener implements TransportListener {

	TransportEvent event;
	boolean messageDelivered = false;

	/**
	 * When invoked, the message delivery flag is set to true,
	 * and the event is recorded for reference.
	 */
	public void messageDelivered(TransportEvent event) {
		this.event = event;
		this.messageDelivered = true;
	}

	/**
	 * When invoked, the event is recorded for reference.
	 */
	public void messageNotDelivered(TransportEvent event) {
		this.event = event;
	}

	/**
	 * When invoked, the event is recorded for reference.
	 */
	public void messagePartiallyDelivered(TransportEvent event) {
		this.event = event;
	}

	/**
	* Returns the event
	* 
	* @return TransportEvent
	*/
	public TransportEvent getEvent() {
		return event;
	}

	/**
	* Returns the messageDelivered
	* 
	* @return boolean
	*/
	public boolean isMessageDelivered() {
		return messageDelivered;
	}
}
